#!/usr/bin/env python3
"""Stand-in for one of the board's serial ports (a UART or a USB adapter) and its cable: two pseudo
terminals joined byte for byte, the program's end at LINK and the device end at DEVICE_LINK.

A UART keeps the line settings the program gives it, parity included, when the program closes it and
opens it again; a pseudo terminal drops the parity bit, so the same settings given again look as if
none of them took effect and the program's serial library refuses to open the port. As the board's
port would not refuse, each end is set back to its first settings each time it is closed.
  serial_link.py LINK DEVICE_LINK
"""
import os
import select
import sys
import termios
import time
import tty


class End:
	def __init__(self, link):
		self.master, slave = os.openpty()
		tty.setraw(slave)
		self.settings = termios.tcgetattr(slave)
		name = os.ttyname(slave)
		os.close(slave)
		if os.path.lexists(link):
			os.remove(link)
		os.symlink(name, link)
		self.open = False


def main():
	ends = [End(sys.argv[1]), End(sys.argv[2])]
	poll = select.poll()
	for end in ends:
		poll.register(end.master, select.POLLIN)
	while True:
		events = dict(poll.poll(1000))
		for end, other in (ends, ends[::-1]):
			event = events.get(end.master, 0)
			if event & select.POLLHUP:
				# nobody has this end open: it was closed, or it has not been opened yet
				if end.open:
					termios.tcsetattr(end.master, termios.TCSANOW, end.settings)
				end.open = False
				continue
			end.open = True
			if event & select.POLLIN:
				try:
					os.write(other.master, os.read(end.master, 4096))
				except OSError:
					pass  # what is sent while nobody listens at the other end is lost, as on a cable
		if not all(end.open for end in ends):
			time.sleep(0.01)


if __name__ == "__main__":
	sys.exit(main())
