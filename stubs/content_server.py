# Stand-in for the app's content server (the real one can't be had),
# written for local runs and tests. Serves stubs/content.json over the same
# protocol the app uses: python3 stubs/content_server.py [port]  (default 8642)
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
UPLOADS = os.path.join(HERE, "uploads")
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8642

with open(os.path.join(HERE, "content.json"), encoding="utf-8") as f:
    DATA = json.loads(f.read().replace("{SERVER}", "http://localhost:%d" % PORT))

VIDEO_IDS = {item["items"]["extra1"]
             for streams in DATA.values() for stream in streams
             for item in stream["productitems"] if item["items"]["extra1"]}


def search(streams, text):
    needle = text.lower()
    found = []
    for stream in streams:
        hits = []
        for item in stream["productitems"]:
            fields = item["items"]
            for key in ("title", "subtitle", "content"):
                pos = fields[key].lower().find(needle)
                if pos >= 0:
                    start = max(0, pos - 30)
                    end = pos + len(needle) + 30
                    hits.append({"idItem": fields["idProductitems"], "title": fields["title"],
                                 "foundString": fields[key][start:end]})
                    break
        if hits:
            found.append({"productstream": stream["productstream"], "productitems": hits})
    return found


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, result, value):
        body = json.dumps({"result": result, "value": value}).encode("utf-8")
        self.send(200, body, "application/json; charset=utf-8")

    def send_file(self, path):
        with open(path, "rb") as f:
            self.send(200, f.read(), "image/png")

    def not_found(self):
        self.send(404, b"Not found", "text/plain")

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        match = re.fullmatch(r"/uploads/([A-Za-z0-9_.-]+)", path)
        if match and not match.group(1).startswith("."):
            file = os.path.join(UPLOADS, match.group(1))
            if os.path.isfile(file):
                return self.send_file(file)
        match = re.fullmatch(r"/vi/([^/]+)/[^/]+\.jpg", path)
        if match and match.group(1) in VIDEO_IDS:
            return self.send_file(os.path.join(UPLOADS, "video_thumb.png"))
        self.not_found()

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        if path not in ("/api/streams/new", "/api/streams/search"):
            return self.not_found()
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        try:
            params = json.loads(form["params"][0])[0]
            streams = DATA[str(params["idProject"])]
            if path.endswith("/new"):
                value = streams
            else:
                text = params["searchString"]
                if not text.strip():
                    raise ValueError("empty search string")
                value = search(streams, text)
        except (KeyError, IndexError, TypeError, ValueError) as e:
            return self.answer("error", "bad request: %r" % (e,))
        self.answer("success", json.dumps(value))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", PORT), Handler)
    print("Content server on http://localhost:%d" % PORT)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
