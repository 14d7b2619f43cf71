#!/usr/bin/env python3
"""Stand-in for an M-Bus meter (a water, heat or energy meter) wired to the board's M-Bus port.

It listens on the device end of the M-Bus pty and answers as a meter with primary address
ADDRESS does (EN 13757-3 framing, as comm/mbus, test/MbusTestDriver and the M-Bus devices expect):
  SND_NKE   10 40 A CS 16            -> E5 (acknowledge)
  SND_UD    68 L L 68 53|73 A ... 16 -> E5
  REQ_UD2   10 5B|7B A CS 16         -> RSP_UD long frame 68 L L 68 08 A 72 <header> <records> CS 16
A is ADDRESS or the test address 0xFE; frames with a wrong checksum or for another address get
no answer. The header holds ID (8 BCD digits, least significant byte first), MANUFACTURER (three
letters), VERSION, MEDIUM, an access number that counts the RSP_UD sent, status 00 and
signature 0000. Each VALUE is one record: DIF 04 (32-bit integer), its VIF, the value little endian.

  mbus_meter.py [--tty PATH] [--address N] [--id N] [--manufacturer XYZ] [--version N]
                [--medium N] [--value VIF=N ...]
    --tty           device end of the M-Bus port (default $BOARD_DIR/tty/ttyAMA1)
    --address       primary address, 0..250 (default 1)
    --id            identification number, up to 8 decimal digits (default 12345678)
    --manufacturer  manufacturer code, three letters A..Z (default ABC)
    --version       version byte (default 1)
    --medium        medium byte: 2 electricity, 4 heat, 6 warm water, 7 water (default 4)
    --value         a record, VIF and value as numbers, e.g. 0x06=1234 (energy, kWh) or
                    0x13=5678 (volume, litres); repeatable (default 0x06=1234 0x13=5678)
Numbers may be written in decimal or as 0x hex. Prints "mbus PATH" on stdout once the port is open;
runs until killed or until the board ends.
"""
import argparse
import os
import sys
import termios
import tty


def number(text):
	return int(text, 0)


def record(text):
	vif, value = text.split("=")
	return number(vif), number(value)


class Meter:
	def __init__(self, args):
		self.address = args.address
		self.id = args.id
		self.manufacturer = args.manufacturer.upper()
		self.version = args.version
		self.medium = args.medium
		self.values = args.value or [(0x06, 1234), (0x13, 5678)]
		self.access = 0

	def mine(self, a):
		return a == self.address or a == 0xFE

	def rsp_ud(self):
		self.access = (self.access + 1) & 0xFF
		ident = bytes(int(str(self.id).zfill(8)[i:i + 2], 16) for i in (6, 4, 2, 0))
		m = self.manufacturer
		code = ((ord(m[0]) - 64) << 10) | ((ord(m[1]) - 64) << 5) | (ord(m[2]) - 64)
		body = bytes([0x08, self.address, 0x72]) + ident + code.to_bytes(2, "little")
		body += bytes([self.version, self.medium, self.access, 0x00, 0x00, 0x00])
		for vif, value in self.values:
			body += bytes([0x04, vif]) + (value & 0xFFFFFFFF).to_bytes(4, "little")
		return bytes([0x68, len(body), len(body), 0x68]) + body + bytes([sum(body) & 0xFF, 0x16])

	def answer(self, c, a):
		"""The reply to a request with control field c for address a, or None."""
		if not self.mine(a):
			return None
		if c == 0x40 or c in (0x53, 0x73):
			return b"\xE5"
		if c in (0x5B, 0x7B):
			return self.rsp_ud()
		return None


def frames(buffer):
	"""Takes the complete frames from the front of buffer: yields (c, a), drops what is no frame."""
	while buffer:
		if buffer[0] == 0x10:
			if len(buffer) < 5:
				return
			frame = bytes(buffer[:5])
			del buffer[:5]
			if frame[4] == 0x16 and (frame[1] + frame[2]) & 0xFF == frame[3]:
				yield frame[1], frame[2]
		elif buffer[0] == 0x68:
			if len(buffer) < 4:
				return
			n = buffer[1] + 6
			if len(buffer) < n:
				return
			frame = bytes(buffer[:n])
			del buffer[:n]
			if frame[2] == frame[1] and frame[3] == 0x68 and frame[-1] == 0x16 and sum(frame[4:-2]) & 0xFF == frame[-2]:
				yield frame[4], frame[5]
		else:
			del buffer[0]


def main():
	parser = argparse.ArgumentParser(description="M-Bus meter stand-in")
	parser.add_argument("--tty", default=os.path.join(os.environ.get("BOARD_DIR", "."), "tty", "ttyAMA1"))
	parser.add_argument("--address", type=number, default=1)
	parser.add_argument("--id", type=number, default=12345678)
	parser.add_argument("--manufacturer", default="ABC")
	parser.add_argument("--version", type=number, default=1)
	parser.add_argument("--medium", type=number, default=4)
	parser.add_argument("--value", type=record, action="append")
	args = parser.parse_args()
	meter = Meter(args)

	fd = os.open(args.tty, os.O_RDWR | os.O_NOCTTY)
	tty.setraw(fd)
	termios.tcflush(fd, termios.TCIOFLUSH)
	print("mbus", args.tty, flush=True)
	buffer = bytearray()
	while True:
		try:
			data = os.read(fd, 256)
		except OSError:
			data = b""
		if not data:
			break  # the board is gone
		buffer += data
		for c, a in frames(buffer):
			reply = meter.answer(c, a)
			if reply:
				os.write(fd, reply)


if __name__ == "__main__":
	sys.exit(main())
