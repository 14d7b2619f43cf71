#!/usr/bin/env python3
"""Modbus RTU/TCP field devices (sensors, meters, YLC700 units) -- a stand-in, not the devices.

One process plays any number of Modbus slaves, each with its own register map, answering the
program's masters (comm/modbus ModbusMaster*Protocol) from a JSON state file:

    modbus_slave.py STATE.json [--rtu PATH [--baud N]]... [--tcp PORT [--host ADDR]]... [-v]

  STATE.json  {"1": {"input": {"500": 215, "501": 480}, "holding": {"0": 1}, "discrete": {"0": 1}}, "2": {...}}
              slave address -> table -> register address -> value (0..65535; discrete inputs 0/1).
              Re-read whenever the file changes, so a test can change values while this runs;
              FC6/FC16 writes are stored back into it.
  --rtu PATH  Modbus RTU on a serial device end, e.g. $BOARD_DIR/tty/ttyUSB1 (opened raw); frames end
              at 3.5 characters of silence at --baud (default 9600, never under 2 ms); CRC16.
  --tcp PORT  Modbus TCP (MBAP header) on ADDR:PORT, --host default 127.0.0.1; PORT 0 picks a free port.
  -v          log each request and answer on stderr.
Each transport prints "rtu PATH" or "tcp PORT" on stdout once it is ready.

Function codes: 2 read discrete inputs, 3 read holding, 4 read input registers, 6 write single
register, 16 write multiple registers. Others answer exception 01 (illegal function); a register
missing from the map answers 02 (illegal data address), a quantity of 0 answers 03. Reads of more
than 125 registers are answered whole, as the YLC masters read them (byte count modulo 256).
Unknown slave address or bad CRC: no answer.
"""
import argparse, os, select, socket, socketserver, struct, sys, threading, time, tty

from state_file import StateFile

TABLES = {2: "discrete", 3: "holding", 4: "input"}


class State(StateFile):
    def __init__(self, path):
        super().__init__(path)
        self.lock = threading.Lock()

    def answer(self, unit, pdu):
        """Returns the reply PDU for a request PDU, or None when no slave answers."""
        with self.lock:
            self.load()
            slave = self.data.get(str(unit))
            if slave is None or not pdu:
                return None
            fc = pdu[0]
            try:
                reply = self._serve(slave, fc, pdu)
            except (struct.error, IndexError):
                reply = 3
            if isinstance(reply, int):
                return bytes([fc | 0x80, reply])
            return reply

    def _serve(self, slave, fc, pdu):
        if fc in TABLES:
            addr, qty = struct.unpack(">HH", pdu[1:5])
            table = slave.get(TABLES[fc], {})
            if qty == 0:
                return 3
            if any(str(a) not in table for a in range(addr, addr + qty)):
                return 2
            vals = [int(table[str(a)]) for a in range(addr, addr + qty)]
            if fc == 2:
                data = bytearray((qty + 7) // 8)
                for i, v in enumerate(vals):
                    data[i // 8] |= (1 if v else 0) << (i % 8)
            else:
                data = b"".join(struct.pack(">H", v & 0xFFFF) for v in vals)
            return bytes([fc, len(data) & 0xFF]) + bytes(data)
        if fc == 6:
            addr, value = struct.unpack(">HH", pdu[1:5])
            values = [value]
        elif fc == 16:
            addr, qty, count = struct.unpack(">HHB", pdu[1:6])
            if qty == 0 or count != 2 * qty or len(pdu) < 6 + count:
                return 3
            values = list(struct.unpack(">%dH" % qty, pdu[6:6 + count]))
        else:
            return 1
        table = slave.get("holding", {})
        if any(str(a) not in table for a in range(addr, addr + len(values))):
            return 2
        for i, v in enumerate(values):
            table[str(addr + i)] = v
        self.save()
        return pdu[:5]


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return struct.pack("<H", crc)


def log(verbose, what, data):
    if verbose:
        print("%s %s" % (what, data.hex(" ")), file=sys.stderr, flush=True)


def serve_rtu(state, path, baud, verbose):
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    silence = max(3.5 * 11 / baud, 0.002)
    print("rtu", path, flush=True)
    frame = b""
    while True:
        ready, _, _ = select.select([fd], [], [], silence if frame else None)
        if ready:
            frame += os.read(fd, 512)
            continue
        log(verbose, "rtu <", frame)
        if len(frame) >= 4 and crc16(frame[:-2]) == frame[-2:]:
            reply = state.answer(frame[0], frame[1:-2])
            if reply is not None:
                out = bytes([frame[0]]) + reply
                out += crc16(out)
                log(verbose, "rtu >", out)
                os.write(fd, out)
        frame = b""


def serve_tcp(state, host, port, verbose):
    class Handler(socketserver.BaseRequestHandler):
        def handle(self):
            f = self.request.makefile("rb")
            while True:
                head = f.read(7)
                if len(head) < 7:
                    return
                tid, proto, length, unit = struct.unpack(">HHHB", head)
                pdu = f.read(length - 1)
                log(verbose, "tcp <", head + pdu)
                reply = state.answer(unit, pdu)
                if reply is not None and proto == 0:
                    out = struct.pack(">HHHB", tid, 0, len(reply) + 1, unit) + reply
                    log(verbose, "tcp >", out)
                    self.request.sendall(out)

    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer((host, port), Handler)
    print("tcp", server.server_address[1], flush=True)
    server.serve_forever()


def main():
    p = argparse.ArgumentParser(description="Modbus RTU/TCP slave stand-in")
    p.add_argument("state")
    p.add_argument("--rtu", action="append", default=[])
    p.add_argument("--baud", type=int, default=9600)
    p.add_argument("--tcp", type=int, action="append", default=[])
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("-v", action="store_true")
    a = p.parse_args()
    if not a.rtu and not a.tcp:
        p.error("give --rtu PATH and/or --tcp PORT")
    state = State(a.state)
    jobs = [(serve_rtu, (state, path, a.baud, a.v)) for path in a.rtu]
    jobs += [(serve_tcp, (state, a.host, port, a.v)) for port in a.tcp]
    threads = [threading.Thread(target=fn, args=args, daemon=True) for fn, args in jobs]
    for t in threads:
        t.start()
    while all(t.is_alive() for t in threads):
        time.sleep(0.5)
    sys.exit(1)


if __name__ == "__main__":
    main()
