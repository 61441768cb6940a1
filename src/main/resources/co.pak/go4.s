M/4.pak
6/4.s
