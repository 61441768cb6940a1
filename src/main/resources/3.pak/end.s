T
R
L
