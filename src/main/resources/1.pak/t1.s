8say=say+1
9say>1,again
N0,1,Teacher,Jump onto the block and take every leaf.
4Enemies ahead!,1500,false
Pright
Qright,2
;
again:
4Keep going right.,1000,false
