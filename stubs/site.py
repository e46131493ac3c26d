#!/usr/bin/env python3
"""Stand-in for the site https://articles.example, which can't be had here.

Serves the folder stubs/site: /get-articles.php, a JSON array of {"id": N, "title": ...} built
from the article pages present in site/articles (N.html, the title from its <title>), newest
first; /article.php?id=N, that article's page, 404 when missing; / (or /index.html) and
/letters.html. Listens on 127.0.0.1:443 with a self-signed certificate for articles.example,
made at start in target/stub beside trust.p12 (password changeit), the store the tests' JVM trusts.
"""
import http.server, json, os, re, shutil, ssl, subprocess, urllib.parse

here = os.path.dirname(os.path.abspath(__file__))
site = os.path.join(here, "site")
out = os.path.join(here, "..", "target", "stub")


def articles():
    found = []
    for name in os.listdir(os.path.join(site, "articles")):
        if re.fullmatch(r"\d+\.html", name):
            with open(os.path.join(site, "articles", name), encoding="utf-8") as f:
                title = re.search(r"<title>(.*?)</title>", f.read(), re.S)
            found.append({"id": int(name[:-5]), "title": title.group(1) if title else ""})
    return sorted(found, key=lambda a: a["id"], reverse=True)


class Site(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path == "/get-articles.php":
            return self.answer("application/json", json.dumps(articles(), ensure_ascii=False))
        pages = {"/": "index.html", "/index.html": "index.html", "/letters.html": "letters.html"}
        if url.path == "/article.php" and query.get("id", [""])[0].isdigit():
            page = os.path.join("articles", str(int(query["id"][0])) + ".html")
        else:
            page = pages.get(url.path)
        if page is None or not os.path.isfile(os.path.join(site, page)):
            return self.send_error(404)
        with open(os.path.join(site, page), encoding="utf-8") as f:
            self.answer("text/html", f.read())

    def answer(self, mime, body):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", mime + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    cert, key = os.path.join(out, "cert.pem"), os.path.join(out, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                    "-subj", "/CN=articles.example", "-addext", "subjectAltName=DNS:articles.example",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "articles.example", "-file", cert,
                    "-keystore", os.path.join(out, "trust.p12"), "-storepass", "changeit"],
                   check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Site)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()
