#!/usr/bin/env python3
"""C-Bus units on the C-Bus line, as a remote C-Bus master reaches them through the program's
gateway -- a stand-in, not the devices.

Answers the frames that the C-Bus transparent service (comm/TransparentModeCbus*, comm/cbus
CbusMasterProtocol) writes on the C-Bus port, and raises the alarms that the alarms forwarding
(comm/CbusAlarmsServiceThread) reads from it, from a JSON state file:

    cbus_peer.py STATE.json PATH [-v]

  PATH        the C-Bus port's device end, e.g. $BOARD_DIR/tty/ttyUSB0 (opened raw).
  STATE.json  {"units": {"5": {"32": [1, 2]}}, "alarms": [{"addr": 5, "reg": 0, "data": [3]}]}
              units: unit address -> read command -> the data bytes it answers with.
              alarms: alarm frames to raise; each is sent once when the line is quiet, then
              "sent": true is stored; an acknowledge of it stores "ack": [its data bytes].
              Re-read whenever the file changes; writes and acknowledges are stored back.
  -v          log each frame on stderr.
Prints "cbus PATH" on stdout once it is ready.

Frame: 0xB1, address, register, length (the count of the bytes after it), command, data...,
checksum (sum of the bytes before it, modulo 256).
  read (even command, no data): answered with the same header and the unit's data for it.
  write (odd command): the data becomes the unit's data for the read command below it (cmd - 1);
      answered with the header alone.
  monitoring request (command 0xB8, data: the commands wanted): each unit answers one frame per
      wanted command it has data for, in address order, then the end frame (command 0xBC).
  alarm (command 0xB0, data): raised by a unit; acknowledge (command 0xB1, data): not answered.
Unknown unit or command, bad checksum: no answer.
"""
import argparse, os, select, sys, time, tty

from state_file import StateFile

ALARM, ACK, MONITOR, MONITOR_END = 0xB0, 0xB1, 0xB8, 0xBC


def frame(addr, reg, cmd, data=()):
    out = bytes([0xB1, addr, reg, 2 + len(data), cmd]) + bytes(b & 0xFF for b in data)
    return out + bytes([sum(out) & 0xFF])


class State(StateFile):
    def answer(self, req):
        """Returns the frames answering one well-formed request frame."""
        self.load()
        units = self.data.setdefault("units", {})
        addr, reg, cmd, data = req[1], req[2], req[4], list(req[5:-1])
        if cmd == MONITOR:
            out = [frame(int(a), reg, op, units[a][str(op)])
                   for a in sorted(units, key=int) for op in data if str(op) in units[a]]
            return out + [frame(addr, reg, MONITOR_END)]
        if cmd == ACK:
            for alarm in self.data.get("alarms", []):
                if alarm.get("sent") and alarm["addr"] == addr and alarm["reg"] == reg and "ack" not in alarm:
                    alarm["ack"] = data
                    self.save()
                    break
            return []
        unit = units.get(str(addr))
        if unit is None:
            return []
        if cmd % 2 == 0:
            return [frame(addr, reg, cmd, unit[str(cmd)])] if str(cmd) in unit and not data else []
        unit[str(cmd - 1)] = data
        self.save()
        return [frame(addr, reg, cmd)]

    def alarms(self):
        """Returns the alarm frames not raised yet, marking them sent."""
        self.load()
        out = []
        for alarm in self.data.get("alarms", []):
            if not alarm.get("sent"):
                out.append(frame(alarm["addr"], alarm["reg"], ALARM, alarm["data"]))
                alarm["sent"] = True
        if out:
            self.save()
        return out


def serve(answer, idle=lambda state: []):
    """Runs a C-Bus stand-in on the command line's PATH and STATE.json: writes the frames that
    answer(state, request) returns for each request frame with a good checksum and, once the line has
    been quiet for 0.3 s, those that idle(state) returns. A frame cut short is dropped."""
    ap = argparse.ArgumentParser()
    ap.add_argument("state")
    ap.add_argument("path")
    ap.add_argument("-v", action="store_true")
    args = ap.parse_args()
    state = State(args.state)
    fd = os.open(args.path, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    print("cbus", args.path, flush=True)
    log = (lambda *a: print(*a, file=sys.stderr, flush=True)) if args.v else (lambda *a: None)
    buf, last = b"", time.monotonic()
    while True:
        ready, _, _ = select.select([fd], [], [], 0.1)
        now = time.monotonic()
        if ready:
            buf += os.read(fd, 4096)
            last = now
        elif buf and now - last > 0.5:  # a frame cut short: dropped
            log("cbus < incomplete", buf.hex(" "))
            buf = b""
        while len(buf) >= 4 and len(buf) >= buf[3] + 4:
            req, buf = buf[:buf[3] + 4], buf[buf[3] + 4:]
            log("cbus <", req.hex(" "))
            if len(req) < 6 or sum(req[:-1]) & 0xFF != req[-1]:
                continue
            for out in answer(state, req):
                log("cbus >", out.hex(" "))
                os.write(fd, out)
        if not buf and now - last > 0.3:
            for out in idle(state):
                log("cbus > alarm", out.hex(" "))
                os.write(fd, out)


if __name__ == "__main__":
    serve(State.answer, State.alarms)
