#!/usr/bin/env python3
"""Stand-in for the app's notification API (fcm/api.php), for trying the app without it.

At <base>api.php, with the tag in the query:
  tag=register (appid, groupname, phonetype, token)
      remembers the group and the token, with a groupapikey made for the group (four groups of
      four characters) and notify_status "1"; answers {"msg":"success"}
  tag=getstatusgn (groupname, token)
      answers {"user":{"notify_status":...,"groupapikey":...}} for a known group, an error object
      otherwise
  tag=updatestatusnew (token, groupname, status)
      sets the group's notify_status; answers {"success":"1"}, or "0" for an unknown group
It keeps its state in memory and sends no notifications. Python 3 standard library only.

Usage: python3 notification_server.py PORT
"""
import json
import secrets
import string
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

KEY_CHARACTERS = string.ascii_uppercase + string.digits


class Groups:
    def __init__(self):
        self.groups = {}  # groupname -> {"groupapikey", "notify_status", "tokens"}
        self.lock = threading.Lock()

    def answer(self, query):
        get = lambda name: query.get(name, [""])[0]
        tag, name, token = get("tag"), get("groupname"), get("token")
        with self.lock:
            group = self.groups.get(name)
            if tag == "register":
                if not name or not token:
                    return {"msg": "error", "error_msg": "groupname and token are required"}
                if group is None:
                    key = "-".join("".join(secrets.choice(KEY_CHARACTERS) for _ in range(4)) for _ in range(4))
                    group = self.groups[name] = {"groupapikey": key, "notify_status": "1", "tokens": set()}
                group["tokens"].add(token)
                return {"msg": "success"}
            if tag == "getstatusgn":
                if group is None:
                    return {"error": True, "error_msg": "Unknown group '%s'" % name}
                return {"user": {"notify_status": group["notify_status"], "groupapikey": group["groupapikey"]}}
            if tag == "updatestatusnew":
                if group is None:
                    return {"success": "0"}
                group["notify_status"] = get("status")
                return {"success": "1"}
            return {"error": True, "error_msg": "Unknown tag '%s'" % tag}


def handler(groups):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            if not url.path.endswith("api.php"):
                code, body = 404, {"error": True, "error_msg": "Not found"}
            else:
                code, body = 200, groups.answer(parse_qs(url.query))
            data = json.dumps(body).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: notification_server.py PORT")
    port = int(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", port), handler(Groups()))
    print("Notification API stand-in on http://127.0.0.1:%d/fcm/api.php" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
