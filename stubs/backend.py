#!/usr/bin/env python3
"""Stand-in for the app's outside servers, run on this machine: the licence/media backend
(media-backend.example, tv-license.example, license-server.example), the playlist, guide and
image hosts, the outside translators that WxI18n asks (GET /translate_a/t, POST /openai), and a
tiny DNS server for WxDns's "custom" mode. With --tls-port it also answers https, with
tls/standin.pem, a certificate for every https name the app pins (tls/truststore.p12 holds it
for the test JVM).

  python3 stubs/backend.py [--port 18080] [--dns-port 0] [--tls-port 0]

The licence endpoints grant nothing: an application stays pending and its status is rejected;
the others refuse. The translator's answer for a string q is "[tl] " and q's code points in hex;
the chat translator's, for each string of the user message's JSON array, "[ai] " and the same.
Text files under static/ may hold {base} (this server's http root, from the Host header) and
{t+N} / {t-N} (now plus or minus N minutes, XMLTV time).
Any /static/NAME.wav is a stream the player can open: a tone written with Python's wave module.
"""
import argparse, datetime, functools, io, json, math, os, re, socket, ssl, struct, sys, threading, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
REFUSE = {"ok": False, "message": "授权服务不可用：本机为替身服务器，不签发授权"}
LICENCE = {"/api/v1/activate", "/api/v1/verify", "/api/v1/offline/redeem"}
APPLY = {"/api/v1/apply": {"ok": True, "status": "pending"},
         "/api/v1/apply/status": {"ok": True, "status": "rejected", "message": "申请未通过：本机为替身服务器，不签发授权"}}
TRACKED = []  # what POST /api/v1/ad/track received, newest last


def data(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def hexed(tag, text):
    return "[%s] %s" % (tag, " ".join("%x" % ord(c) for c in text))


def fill(text, base):
    now = datetime.datetime.now(datetime.timezone.utc)
    def t(m):
        return (now + datetime.timedelta(minutes=int(m.group(1)))).strftime("%Y%m%d%H%M%S +0000")
    return re.sub(r"\{t([+-]\d+)\}", t, text.replace("{base}", base))


@functools.lru_cache(maxsize=1)
def tone(seconds=60, rate=8000):
    """A mono 16-bit PCM WAV of a 400 Hz tone, long enough to be playing while it is watched."""
    period = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * i / 20))) for i in range(20))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(period * (seconds * rate // 20))
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        try:
            self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):
            pass  # a client that reads only the head of a stream, as the speed test does

    def do_GET(self):
        url = urlparse(self.path)
        path = url.path
        if path == "/translate_a/t":
            q = parse_qs(url.query)
            tl = q.get("tl", ["en"])[0]
            return self.send(200, [hexed(tl, text) for text in q.get("q", [])])
        if path == "/api/ping":
            return self.send(200, {"ok": True})
        if path == "/api/v1/license/ui":
            return self.send(200, data("license_ui.json"))
        if path == "/api/v1/ad":
            return self.send(200, data("ad.json"))
        if path == "/api/v1/ad/track":
            return self.send(200, {"ok": True, "events": TRACKED})
        if path in LICENCE:
            return self.send(403, REFUSE)
        if re.fullmatch(r"/static/[\w-]+\.wav", path):
            return self.send(200, tone(), "audio/wav")
        file = os.path.normpath(os.path.join(HERE, path.lstrip("/")))
        if path.startswith("/static/") and file.startswith(HERE) and os.path.isfile(file):
            with open(file, "rb") as f:
                body = f.read()
            if file.endswith((".m3u", ".xml", ".txt")):
                return self.send(200, fill(body.decode("utf-8"), "http://" + self.headers.get("Host", "")).encode("utf-8"), "text/plain; charset=utf-8")
            return self.send(200, body, "image/png" if file.endswith(".png") else "application/octet-stream")
        self.send(404, {"ok": False, "message": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        size = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(size).decode("utf-8") if size else ""
        if path == "/api/v1/ad/track":
            TRACKED.append(json.loads(body or "{}"))
            return self.send(200, {"ok": True})
        if path == "/openai":
            texts = json.loads(json.loads(body)["messages"][-1]["content"])
            reply = json.dumps([hexed("ai", text) for text in texts], ensure_ascii=False)
            return self.send(200, {"choices": [{"message": {"role": "assistant", "content": reply}}]})
        if path in LICENCE:
            return self.send(403, REFUSE)
        if path in APPLY:
            return self.send(200, APPLY[path])
        self.send(404, {"ok": False, "message": "not found"})

    def log_message(self, *args):
        pass


def dns(port):
    """Answers every A question with 127.0.0.1, the address of this stand-in."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    while True:
        q, peer = sock.recvfrom(512)
        end = 12
        while q[end] != 0:
            end += 1 + q[end]
        question = q[12:end + 5]
        answer = b"\xc0\x0c" + struct.pack(">HHIH", 1, 1, 60, 4) + socket.inet_aton("127.0.0.1")
        sock.sendto(q[:2] + b"\x81\x80" + struct.pack(">HHHH", 1, 1, 0, 0) + question + answer, peer)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=18080)
    p.add_argument("--dns-port", type=int, default=0, help="serve DNS on this UDP port (53 for WxDns)")
    p.add_argument("--tls-port", type=int, default=0, help="serve https on this port too (443 for the pinned names)")
    a = p.parse_args()
    if a.dns_port:
        threading.Thread(target=dns, args=(a.dns_port,), daemon=True).start()
    if a.tls_port:
        try:
            tls = ThreadingHTTPServer(("127.0.0.1", a.tls_port), Handler)
        except OSError as e:  # another stand-in holds the port already
            print("no https on port %d: %s" % (a.tls_port, e), file=sys.stderr, flush=True)
        else:
            ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            ctx.load_cert_chain(os.path.join(HERE, "tls", "standin.pem"))
            tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
            threading.Thread(target=tls.serve_forever, daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("stand-in backend on port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
