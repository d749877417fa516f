stand-in stream bytes
