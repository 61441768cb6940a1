begin:
HSTAGE 1
3/1.map,/1.png
K1,true
02,10
<1,l,26,8
<2,l,32,9
O5,10
O6,10
O7,10
X10,10,2
X21,10,6
I
