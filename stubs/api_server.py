"""Stand-in for the service's API (which can't be had here): a small in-memory
HTTP server answering the POST calls of network/api/ApiService.kt, so the app
can be run and tried against it.

Usage: python3 stubs/api_server.py 8080   (listens on 127.0.0.1:8080)
Users, tokens and devices live in memory only and are lost on exit.
"""
import hashlib
import json
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

USER_KEYS = ("username", "email", "password", "first_name", "last_name")
users = {}    # username -> user dict (as register took it)
tokens = {}   # token -> username
devices = {}  # uid -> {"owner", "uniq_ident", "name", "status", "last_connect"}


def profile_for(uid):
    key = hashlib.sha256(("stub-key:" + uid).encode()).hexdigest()
    lines = ["client", "dev tun", "proto udp", "remote 127.0.0.1 1194",
             "nobind", "persist-key", "persist-tun", "verb 3",
             "<key>", key, "</key>"]
    # The app turns each backslash-n pair back into a newline.
    return "\\n".join(lines)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        return json.loads(self.body() or b"{}")

    def user(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer "):
            return None
        return tokens.get(auth[len("Bearer "):].strip())

    def do_POST(self):
        url = urlsplit(self.path)
        path = url.path
        if path == "/bwtrader/register/":
            return self.register()
        if path == "/token":
            return self.token()
        if path not in ("/bwtrader/me/", "/devices/all", "/devices/new",
                        "/devices/rename", "/devices/certificate"):
            return self.reply(404, {"detail": "Not found"})
        name = self.user()
        if name is None:
            return self.reply(401, {"detail": "Could not validate credentials"})
        if path == "/bwtrader/me/":
            return self.reply(200, users[name])
        if path == "/devices/all":
            mine = {uid: {k: d[k] for k in ("uniq_ident", "name", "status", "last_connect")}
                    for uid, d in devices.items() if d["owner"] == name}
            return self.reply(200, {"devices": mine})
        if path == "/devices/certificate":
            uid = parse_qs(url.query).get("uid", [""])[0]
            dev = devices.get(uid)
            if dev is None or dev["owner"] != name:
                return self.reply(404, {"detail": "Device not found"})
            dev["status"] = True
            dev["last_connect"] = time.strftime("%Y-%m-%d %H:%M:%S")
            return self.reply(200, profile_for(uid))
        data = self.json_body()
        uid, dev_name = str(data.get("uid") or ""), str(data.get("name") or "")
        if path == "/devices/new":
            if uid in devices:
                return self.reply(200, {"status": "error", "error": "Device already registered"})
            devices[uid] = {"owner": name, "uniq_ident": uid, "name": dev_name,
                            "status": False, "last_connect": "never"}
        else:  # /devices/rename
            dev = devices.get(uid)
            if dev is None or dev["owner"] != name:
                return self.reply(200, {"status": "error", "error": "Device not found"})
            dev["name"] = dev_name
        return self.reply(200, {"status": "ok", "error": None})

    def register(self):
        data = self.json_body()
        user = {k: str(data.get(k) or "") for k in USER_KEYS}
        empty = [k for k in USER_KEYS if not user[k].strip()]
        if empty:
            return self.reply(400, {"detail": "Empty field(s): " + ", ".join(empty)})
        if user["username"] in users:
            return self.reply(400, {"detail": "Username already taken"})
        users[user["username"]] = user
        return self.reply(200, user)

    def token(self):
        form = parse_qs(self.body().decode())
        login = form.get("username", [""])[0]
        password = form.get("password", [""])[0]
        for user in users.values():
            if login in (user["username"], user["email"]) and password == user["password"]:
                token = secrets.token_hex(20)
                tokens[token] = user["username"]
                return self.reply(200, {"access_token": token, "token_type": "Bearer"})
        return self.reply(401, {"detail": "Incorrect username or password"})


if __name__ == "__main__":
    port = int(sys.argv[1])
    print("API stand-in on http://127.0.0.1:%d/" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
