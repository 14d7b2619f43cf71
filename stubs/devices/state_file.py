"""The JSON state file the device stand-ins answer from (part of the stand-ins, not of the devices).

Re-read whenever the file changes, so a test can change values while a stand-in runs; written whole
through a temporary file, so a reader never sees half of it.
"""
import json, os


class StateFile:
    def __init__(self, path):
        self.path, self.stamp, self.data = path, None, {}

    def load(self):
        st = os.stat(self.path)
        if (st.st_mtime_ns, st.st_size) != self.stamp:
            try:
                with open(self.path) as f:
                    self.data = json.load(f)
            except ValueError:  # caught mid-write: keep the last state, read it again next time
                return
            self.stamp = (st.st_mtime_ns, st.st_size)

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.data, f, indent=1)
        os.replace(tmp, self.path)
        st = os.stat(self.path)
        self.stamp = (st.st_mtime_ns, st.st_size)
