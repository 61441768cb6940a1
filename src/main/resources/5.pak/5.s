HSTAGE 5
3/5.map,/5.png
K5,true
02,10
<4,l,16,9
I
