hero|the player|bug|walker|bat|flyer|rock|hazard|boss|the last foe|
