J
