#!/usr/bin/env python3
"""Stand-in for the cloud mail relay that mail/MailSenderCosterCloud posts to (the relay host names
of mail/MailConst, web/api/MailConfigServlet, alarms/AlarmsManagerThread and
config/helpers/LoginHelper, mapped to 127.0.0.1 in the board stand-in's /etc/hosts).

    python3 stubs/devices/mail_relay.py OUTFILE [PORT]      (port 80 as the code's URLs name it)

Takes each HTTP form post (code, from, fromtxt, to, subject, text, and filename/filecontent for the
attachment script), appends it to OUTFILE as one JSON line with the path it was posted to, and
answers 200 with the number of mails it has kept so far. A post without a recipient is refused
with 400 and not kept.
"""
import json
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OUT = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 80
kept = 0


class Relay(BaseHTTPRequestHandler):
	def do_POST(self):
		global kept
		body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
		# the sender ends the form with a blank line, which is no part of the last value
		form = {k: v[-1] for k, v in urllib.parse.parse_qs(body.rstrip("\r\n"), keep_blank_values=True).items()}
		if not form.get("to"):
			self.answer(400, "no recipient")
			return
		form["path"] = self.path
		with open(OUT, "a", encoding="utf-8") as out:
			out.write(json.dumps(form) + "\n")
		kept += 1
		self.answer(200, "sent %d" % kept)

	def answer(self, code, text):
		data = text.encode()
		self.send_response(code)
		self.send_header("Content-Type", "text/plain")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def log_message(self, fmt, *args):
		sys.stderr.write("mail_relay: " + (fmt % args) + "\n")


ThreadingHTTPServer(("127.0.0.1", PORT), Relay).serve_forever()
