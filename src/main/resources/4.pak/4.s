HSTAGE 4
3/4.map,/4.png
K4,true
02,10
<1,l,14,8
<2,l,20,9
O8,10
O9,10
O10,10
I
