#!/usr/bin/env python3
"""Stand-in for the user's Nagios server, for trying the app on a machine without Nagios.

It serves, behind HTTP Basic authentication, what the app reads and sends:
  <base>nath_status.php?tag=login  -> {"success":"1"}
  <base>nath_status.php            -> {"hosts":[...],"services":[...]}, one object per hoststatus
                                      and servicestatus block of a Nagios status.dat, every field
                                      a string
  <base>cgi-bin/cmd.cgi?cmd_typ=N&cmd_mod=2&host=H...
                                   -> applies command N to the status it serves:
                                      24/25 host notifications on/off, 28/29 those of all the
                                      host's services, 55 downtime on the host, 86 on all its
                                      services (fixed, from start_time to end_time, M-D-YYYY H:M:S)
<base> is any path prefix, e.g. /nagios/. Python 3 standard library only.

Usage: python3 nagios_server.py PORT STATUS_DAT USER PASSWORD
"""
import base64
import json
import re
import sys
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def read_status(path):
    """Returns the hoststatus and servicestatus blocks of a status.dat file as lists of dicts."""
    hosts, services, block, fields = [], [], None, {}
    with open(path, encoding="utf-8", errors="replace") as f:
        for line in f:
            line = line.strip()
            start = re.match(r"^(\w+)\s*\{$", line)
            if start:
                block, fields = start.group(1), {}
            elif line == "}" and block is not None:
                if block == "hoststatus":
                    hosts.append(fields)
                elif block == "servicestatus":
                    services.append(fields)
                block = None
            elif block is not None and "=" in line:
                key, value = line.split("=", 1)
                fields[key] = value
    return hosts, services


def parse_time(text):
    return datetime.strptime(text.strip(), "%m-%d-%Y %H:%M:%S").timestamp()


class Nagios:
    def __init__(self, path):
        self.hosts, self.services = read_status(path)
        self.downtimes = []  # (object, start, end) with object a host's or a service's fields
        self.lock = threading.Lock()

    def status(self):
        now = time.time()
        with self.lock:
            def shown(obj):
                depth = sum(1 for o, start, end in self.downtimes if o is obj and start <= now < end)
                return dict(obj, scheduled_downtime_depth=str(int(obj.get("scheduled_downtime_depth", "0")) + depth))
            return {"hosts": [shown(h) for h in self.hosts], "services": [shown(s) for s in self.services]}

    def command(self, query):
        """Applies a cmd.cgi command; returns (HTTP code, what was done)."""
        cmd = query.get("cmd_typ", [""])[0]
        name = query.get("host", [""])[0]
        with self.lock:
            host = next((h for h in self.hosts if h.get("host_name") == name), None)
            if host is None:
                return 400, "Unknown host '%s'." % name
            services = [s for s in self.services if s.get("host_name") == name]
            if cmd in ("24", "25"):
                host["notifications_enabled"] = "1" if cmd == "24" else "0"
                return 200, "Notifications %s for host '%s'." % ("enabled" if cmd == "24" else "disabled", name)
            if cmd in ("28", "29"):
                for s in services:
                    s["notifications_enabled"] = "1" if cmd == "28" else "0"
                return 200, "Notifications %s for the %d services of host '%s'." % (
                    "enabled" if cmd == "28" else "disabled", len(services), name)
            if cmd in ("55", "86"):
                try:
                    start = parse_time(query.get("start_time", [""])[0])
                    end = parse_time(query.get("end_time", [""])[0])
                except ValueError:
                    return 400, "Start and end times must be given as M-D-YYYY H:M:S."
                if end <= start:
                    return 400, "The end time must be after the start time."
                targets = [host] if cmd == "55" else services
                self.downtimes.extend((o, start, end) for o in targets)
                return 200, "Downtime scheduled for %s ('%s')." % (
                    "host '%s'" % name if cmd == "55" else "%d services of host '%s'" % (len(services), name),
                    query.get("com_data", [""])[0])
            return 400, "Unknown command %s." % cmd


def handler(nagios, user, password):
    expected = "Basic " + base64.b64encode(("%s:%s" % (user, password)).encode()).decode()

    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body, kind):
            data = body.encode("utf-8")
            self.send_response(code)
            if code == 401:
                self.send_header("WWW-Authenticate", 'Basic realm="Nagios Access"')
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.headers.get("Authorization") != expected:
                return self.reply(401, "Authorization Required", "text/plain")
            url = urlsplit(self.path)
            query = parse_qs(url.query)
            if url.path.endswith("/nath_status.php"):
                if query.get("tag") == ["login"]:
                    return self.reply(200, json.dumps({"success": "1"}), "application/json")
                return self.reply(200, json.dumps(nagios.status()), "application/json")
            if url.path.endswith("/cgi-bin/cmd.cgi"):
                code, text = nagios.command(query)
                return self.reply(code, "<html><body><p>%s</p></body></html>" % text, "text/html")
            self.reply(404, "Not found", "text/plain")

    return Handler


def main():
    if len(sys.argv) != 5:
        sys.exit("usage: nagios_server.py PORT STATUS_DAT USER PASSWORD")
    port, path, user, password = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4]
    server = ThreadingHTTPServer(("127.0.0.1", port), handler(Nagios(path), user, password))
    print("Nagios stand-in on http://127.0.0.1:%d/nagios/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
