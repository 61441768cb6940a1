M/5.pak
6/5.s
