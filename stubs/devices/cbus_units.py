#!/usr/bin/env python3
"""A UPX798 C-Bus concentrator with its apartment units (thermostats and their end points)
-- a stand-in, not the devices.

Answers the frames the program's C-Bus master (comm/cbus CbusMasterProtocol, devices/cbus
UPX798 and Apartment) sends on the C-Bus port, from a JSON state file:

    cbus_units.py STATE.json PATH [-v]

  PATH        the C-Bus port's device end, e.g. $BOARD_DIR/tty/ttyUSB0 (opened raw).
  STATE.json  {"upx": 100, "clock_offset_min": -90,
               "aps": {"1": {"num": 1, "descr": "Flat 1", "season": 1, "setpoints": [205, 190, 180],
                             "programs": [0, 0, 0, 0, 0, 0],
                             "eps": [{"status": 1, "temp": 215, "pot": 0, "rssi": -60, "type": 0, "zone": 1}]}}}
              upx: the concentrator's C-Bus address; its clock runs clock_offset_min minutes from this
              machine's local time. aps: apartment address -> its data; an end point's status byte
              carries the valve (bit 0 set = closed) and the alarms (bits 2..5).
              Re-read whenever the file changes, so a test can change values while this runs; what
              the program writes (clock, season, programs, the programming messages) is stored back.
  -v          log each frame on stderr.
Prints "cbus PATH" on stdout once it is ready.

Frame: 0xB1, address, register, length (2 + data bytes), command, data..., checksum (sum of the
bytes before it, modulo 256). Read commands are even and carry no data; the answer is the same
header with the data. Write commands are odd; their data ends with a reference byte, and data
bytes equal to it are left unchanged. A write is answered with the header alone.
Unknown address, unknown command or bad checksum: no answer.
"""
import datetime

from cbus_peer import State, frame, serve  # the state file, the C-Bus frame and line, as the C-Bus peer stand-in has them

# apartment programming messages kept as bytes: read command -> size
MESSAGES = {0x10: 72, 0x12: 58, 0x1C: 56, 0x1E: 66}
NUM_EP = 20


def bcd(v):
    return ((v // 10) << 4) | (v % 10)


def unbcd(b):
    return (b >> 4) * 10 + (b & 0x0F)


def apply(old, data):
    """Write data (ending with the reference byte) laid over old: bytes equal to the reference stay."""
    ref = data[-1]
    return [o if d == ref else d for o, d in zip(old, data[:-1])] + list(old[len(data) - 1:])


def upx_answer(state, cmd, data):
    now = datetime.datetime.now().replace(second=0, microsecond=0)
    if cmd == 0x0E:  # read clock: minute, hour, weekday, day, month, year, battery (BCD)
        t = now + datetime.timedelta(minutes=state.data.get("clock_offset_min", 0))
        return [bcd(t.minute), bcd(t.hour), t.isoweekday(), bcd(t.day), bcd(t.month), bcd(t.year - 2000), 0]
    if cmd == 0x0F and len(data) >= 6:  # write clock
        t = datetime.datetime(2000 + unbcd(data[5]), unbcd(data[4]), unbcd(data[3]), unbcd(data[1]), unbcd(data[0]))
        state.data["clock_offset_min"] = round((t - now).total_seconds() / 60)
        state.save()
        return []
    return None


def ap_answer(state, ap, cmd, data):
    eps = ap.get("eps", [])[:NUM_EP]
    msgs = ap.setdefault("messages", {})
    if cmd == 0xB6:  # data, alarms and measures of the apartment
        out = [0] * 84
        for n, ep in enumerate(eps):
            out[9 + n] = ep.get("status", 0)
        out[30] = len(eps)
        for t, sp in enumerate(ap.get("setpoints", [0, 0, 0])[:3]):
            out[46 + 2 * t], out[47 + 2 * t] = (sp >> 8) & 0xFF, sp & 0xFF
        out[83] = ap.get("season", 0)
        return out
    if cmd == 0x32:  # end points: RSSI, then type
        out = [0] * 44
        for n, ep in enumerate(eps):
            out[n], out[24 + n] = ep.get("rssi", 0), ep.get("type", 0)
        return out
    if cmd == 0x4A:  # end points: temperature and potentiometer correction, tenths, low byte first
        out = [0] * (4 * NUM_EP)
        for n, ep in enumerate(eps):
            temp, pot = ep.get("temp", 0) & 0xFFFF, ep.get("pot", 0) & 0xFFFF
            out[4 * n:4 * n + 4] = [temp & 0xFF, temp >> 8, pot & 0xFF, pot >> 8]
        return out
    if cmd == 0x24:  # programs, then the zone of each end point
        out = list(ap.get("programs", [0] * 6)[:6]) + [0] * 32
        for n, ep in enumerate(eps):
            out[18 + n] = ep.get("zone", 0)
        return out
    if cmd == 0x26:  # apartment number and description (12 bytes, 0xFF padded)
        descr = ap.get("descr", "").encode()[:12]
        return [ap.get("num", 0)] + list(descr) + [0xFF] * (12 - len(descr))
    if cmd in MESSAGES:
        return msgs.get(str(cmd), [0] * MESSAGES[cmd])
    if cmd == 0x25 and data:
        new = apply(ap_answer(state, ap, 0x24, b""), data)
        ap["programs"] = new[:6]
        for n, ep in enumerate(eps):
            ep["zone"] = new[18 + n]
    elif cmd - 1 in MESSAGES and data:
        msgs[str(cmd - 1)] = apply(ap_answer(state, ap, cmd - 1, b""), data)
    elif cmd == 0x29 and data:  # season
        ap["season"] = apply([ap.get("season", 0)], data)[0]
    elif cmd != 0x82:  # 0x82: key sent before the writes
        return None
    state.save()
    return []


def answer(state, request):
    """Returns the frames answering one request frame: none, or the answer of its unit."""
    if request[0] not in (0xB1, 0xB2):
        return []
    state.load()
    addr, reg, cmd, data = request[1], request[2], request[4], request[5:-1]
    if addr == state.data.get("upx"):
        out = upx_answer(state, cmd, data)
    else:
        ap = state.data.get("aps", {}).get(str(addr))
        out = ap_answer(state, ap, cmd, data) if ap is not None else None
    return [] if out is None else [frame(addr, reg, cmd, out)]


if __name__ == "__main__":
    serve(answer)
