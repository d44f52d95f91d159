import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

class GameCanvas extends Canvas implements Runnable
{
    boolean running;
    BookReader mainGame;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowHeight;
    boolean paused;
    int saveSlot;
    int[] columnIds;
    int baseLevel;
    int cameraY2;
    int areaX1;
    int areaY1;
    int areaX2;
    int areaY2;
    boolean hasSelection;
    boolean inSubSelect;
    int frameCounter;
    WrappedText mapLayer;
    int fixedValue;
    int currentPage;
    int chapterNo;
    int defense;
    int cursorRow;
    int selectedRow;
    int mode;               //菜单选中的项
    boolean offerPanel;
    short[][] itemIds2;
    boolean hasItems2;
    int[] itemCounts;
    int dialogState;
    int cursorY;
    int lastKey2;
    int cursorIndex;
    FightCharactor hero;
    FightCharactor heroB;
    int currentSpot;
    int cameraX;
    int cameraY;
    int[][] rewardTable;
    boolean hasItems;
    int activeHeroIndex;    //0代表主角，1代表紫萝
    int actorSide;
    int countOffset;
    int counter;
    int rowIndex;
    int currentState;       //状态
    int keyCode;
    int magicPoints;
    int critRate;
    int dodgeRate;
    int evasionLevel;
    boolean actionDone;     //完成一个步骤
    int hurtState;
    int[][] gridData;
    int bossId;
    int hp;
    TiledBackground camera;
    Actor hero2;             //走动时主角
    Actor[] actors;
    short[][] offsetXTable;
    short[][] auraMap;
    short[][] pitMap;
    short[][] bridgeMap;
    boolean isRotating;
    short[][][][] hitRegions;
    short[][] spotData;
    short[][] chestMap;
    int currentMap;
    boolean actorsLocked;
    static Font font;
    int gameState;
    final int screenWidth;
    final int screenHeight;
    boolean hasSecondaryKey;
    String pendingText;
    boolean actionPending;

    protected void pointerPressed(int x, int y) {
        // Touch input is handled only on 240-pixel-wide screens, when flagChar is clear and a
        // region table is loaded. Otherwise flagY is cleared, and pointerReleased then ignores the
        // matching release too.
        if(screenWidth==240 && !XConnection.flagChar && hitRegions!=null){
            XConnection.flagY = true;
        }else{
            XConnection.flagY = false;
            return;
        }
        if(!XConnection.flagY){
            return;
        }
        // While isRotating is set, one tap is used up just to clear it and does nothing else.
        if(isRotating){
            isRotating = false;
            return;
        }
        critRate = x;
        dodgeRate = y;
        int index;
        int index2;
        if(currentState==100){
            //对听取用户点击触屏上的数字键
            updateSkillIndex();
            // This compares references, not contents: only the shared empty literal counts as "no
            // pending text". A pending message takes the tap as a confirm (53) before any region
            // is checked.
            if(pendingText!=""){
                currentState = 53;
                dispatchKey(currentState, true);
                return;
            }
            // Each region entry is {x, y, width, height, key}; the table is chosen by gameState
            // and then by magicPoints, so both must be valid indexes into hitRegions.
            for(index = 0;index<hitRegions[gameState][magicPoints].length;index++){
                if (isInside(x, y, 
                        hitRegions[gameState][magicPoints][index][0], hitRegions[gameState][magicPoints][index][1], 
                        hitRegions[gameState][magicPoints][index][2], hitRegions[gameState][magicPoints][index][3])) {
                    keyCode = hitRegions[gameState][magicPoints][index][4];
                    // Key 110 marks a list row rather than a button: the tap is turned into enough
                    // up/down presses to move the cursor from its current row to the tapped row.
                    if(keyCode==110){
                        if(gameState==1){
                            // saveSlot is the current row: tapping the current row confirms it,
                            // and tapping another row sends one press of 56 or 50 per row of
                            // distance. For example, saveSlot 1 and a tap on row 4 send 56 three
                            // times.
                            if(saveSlot==index){
                                dispatchKey(53,true);
                            }else if(saveSlot<index){
                                for(index2=index-saveSlot;index2>0;index2--){
                                    dispatchKey(56,true);
                                }
                            }else{
                                for(index2=saveSlot-index;index2>0;index2--){
                                    dispatchKey(50,true);
                                }
                            }
                        }else if(gameState==3){
                            // Only sub-table 1 of this state is a list; cameraY2 holds its cursor.
                            // Tapping the current row does nothing here.
                            if(magicPoints==1){
                                if(cameraY2<index){
                                    for(index2=index-cameraY2;index2>0;index2--){
                                        dispatchKey(56,true);
                                    }
                                }else if(cameraY2>index){
                                    for(index2=cameraY2-index;index2>0;index2--){
                                        dispatchKey(50,true);
                                    }
                                }
                            }
                        }else if(gameState==5){
                            if(magicPoints==0){
                                // This goes through pressKey instead of dispatchKey(...,true), so
                                // each step also refreshes the skill index, just as a real key
                                // press would.
                                if(mainGame.selectedChapter==index){
                                    pressKey(KEY_NUM5);
                                }else if(mainGame.selectedChapter<index){
                                    for(index2=index-mainGame.selectedChapter;index2>0;index2--){
                                        pressKey(KEY_NUM8);
                                    }
                                }else{
                                    for(index2=mainGame.selectedChapter-index;index2>0;index2--){
                                        pressKey(KEY_NUM2);
                                    }
                                }
                            }else if(magicPoints==2){
                                if(mainGame.editingOption){
                                    // Rows 0 to 4 are the main menu items. Tapping one first sends
                                    // KEY_NUM4, which presumably closes the open option editor,
                                    // and then moves to that item.
                                    if(index<5){
                                        pressKey(KEY_NUM4);
                                        if(mainGame.focusedItem==index){
                                            pressKey(KEY_NUM5);
                                        }else if(mainGame.focusedItem<index){
                                            for(index2=index-mainGame.focusedItem;index2>0;index2--){
                                                pressKey(KEY_NUM8);
                                            }
                                        }else{
                                            for(index2=mainGame.focusedItem-index;index2>0;index2--){
                                                pressKey(KEY_NUM2);
                                            }
                                        }
                                    }else if(index==5){
                                        rowHeight = 20;
                                        if(mainGame.focusedItem==3 || mainGame.focusedItem==4){
                                            panelWidth = mainGame.optionWidth;
                                        }else{
                                            panelWidth = 80;
                                        }
                                        panelHeight = (mainGame.optionLabels[mainGame.focusedItem].length)*rowHeight+2;
                                        // The panel lines up with the focused menu row, counted up
                                        // from the bottom of the screen. With 6 menu labels, a 320
                                        // screen and focusedItem 2, panelY = 320 - 120 + 40 = 200.
                                        panelY = (screenHeight-mainGame.menuLabels.length*rowHeight) + 
                                                mainGame.focusedItem*rowHeight;
                                        // If the panel would run past the bottom edge, it is
                                        // flipped to open upward, so its bottom lines up with the
                                        // bottom of the focused row.
                                        if((panelY + panelHeight)>screenHeight){
                                            panelY = panelY + rowHeight - panelHeight;
                                        }
                                        if(isInside(x, y, 70, panelY, panelWidth, panelHeight)){
                                            index2 = (y-panelY)/rowHeight; //当前选中项
                                            if(index2<0){
                                                index2 = 0;
                                            }else if(index2>=mainGame.optionLabels[mainGame.focusedItem].length){
                                                index2 = mainGame.optionLabels[mainGame.focusedItem].length-1;
                                            }
                                            int start = mainGame.optionCursors[mainGame.focusedItem];//起始位置
                                            if(start<index2){
                                                for(int step = index2-start;step>0;step--){
                                                    pressKey(KEY_NUM8);
                                                }
                                            }else if(start>index2){
                                                for(int step = start-index2;step>0;step--){
                                                    pressKey(KEY_NUM2);
                                                }
                                            }
                                            pressKey(KEY_NUM5);
                                        }
                                        
                                    }
                                }else{
                                    if(index<5){
                                        if(mainGame.focusedItem==index){
                                            pressKey(KEY_NUM5);
                                        }else if(mainGame.focusedItem<index){
                                            for(index2=index-mainGame.focusedItem;index2>0;index2--){
                                                pressKey(KEY_NUM8);
                                            }
                                        }else{
                                            for(index2=mainGame.focusedItem-index;index2>0;index2--){
                                                pressKey(KEY_NUM2);
                                            }
                                        }
                                    }
                                }
                            }
                        }else if(gameState==4){
                            // This list runs sideways: 54 moves right and 52 moves left. Tapping
                            // the current column does nothing.
                            if(baseLevel<index){
                                for(index2=index-baseLevel;index2>0;index2--){
                                    dispatchKey(54,true);
                                }
                            }else if(baseLevel>index){
                                for(index2=baseLevel-index;index2>0;index2--){
                                    dispatchKey(52,true);
                                }
                            }
                        }else if(gameState==8){
                            if(magicPoints==5){
                                if(fixedValue<index){
                                    for(index2=index-fixedValue;index2>0;index2--){
                                        dispatchKey(56,true);
                                    }
                                }else if(fixedValue>index){
                                    for(index2=fixedValue-index;index2>0;index2--){
                                        dispatchKey(50,true);
                                    }
                                }else{
                                    dispatchKey(53,true);
                                }
                            }
                        }
                        
                        return;
                    }else{
                        // Any other region key is translated through XConnection.keyCodes and kept
                        // in currentState, so pointerReleased can send the matching release later.
                        currentState = XConnection.keyCodes[keyCode];
                        dispatchKey(currentState, true);
                        return;
                    }
                }
            }
                        
            if(gameState==7){
                // While actorsLocked is set, the left bottom button sends 56. The check comes
                // before the two-button layout below, so that layout cannot take this tap.
                if(actorsLocked && isInside(x, y, screenWidth / 2 - 30, screenHeight - 24, 29, 20)){
                    dispatchKey(56,true);
                    return;
                }
                // A second bottom button (KEY_NUM0) is shown only for spot kinds 6 to 9 when no
                // text is pending and a map layer exists, or for a boss encounter while no action
                // is pending.
                if((actionPending && eventData[currentSpot][6]>5 && eventData[currentSpot][6]<10 && pendingText=="" && mapLayer!=null) || 
                        (!actionPending && hasSecondaryKey && bossId!=0)){//底部有两个按钮
                    if(isInside(x, y, screenWidth / 2 - 30, screenHeight - 24, 29, 20)){
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }else if(isInside(x, y, screenWidth / 2 + 1, screenHeight - 24, 29, 20)){
                        dispatchKey(KEY_NUM0,true);
                        return;
                    }
                }else if(!actionPending && !hasSelection){
                    if(isInside(x, y, screenWidth / 2 - 15, screenHeight - 24, 29, 20)){
                        //底部中间只有一个按钮
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }
                }
            
                //选择区域四周的方向按钮
                if (hasSelection) {
                    // The arrow buttons sit around the selection rectangle: 40x40 boxes to its
                    // left, right and top, then a 10-pixel-high strip below it and a 30x19 confirm
                    // button under that. The left, right and bottom boxes are shifted by
                    // camera.baseY, but the top box is not.
                    if(isInside(x, y, this.areaX1 + camera.baseX - 40, this.areaY1 + camera.baseY + this.areaY2 / 2 - 20, 40, 40)){
                        dispatchKey(52,true);
                    }else if(isInside(x, y, this.areaX1 + camera.baseX + this.areaX2, this.areaY1 + camera.baseY + this.areaY2 / 2 - 20, 40, 40)){
                        dispatchKey(54,true);
                    }else if(isInside(x, y, this.areaX1 + camera.baseX + this.areaX2 / 2 - 20, this.areaY1 - 40, 40, 40)){
                        dispatchKey(50,true);
                    }else if(isInside(x, y, this.areaX1 + camera.baseX + this.areaX2 / 2 - 20, this.areaY1 + this.areaY2, 40, 10)){
                        dispatchKey(56,true);
                    }else if(isInside(x, y, this.areaX1 + camera.baseX + this.areaX2 / 2 - 15, this.areaY1 + this.areaY2 + 10, 30, 19)){
                        dispatchKey(53,true);
                    }
                    
                }else if(!this.actionPending){//处理行走动作
                    if(!hasSecondaryKey){
                        // The hero's hit box is chosen by facing and frame from the offset and
                        // size tables, so it follows the drawn sprite. Tapping it confirms.
                        if(hero2.sprite!=null && !hero2.hidden && 
                                isInside(x, y, hero2.sprite.posX + cameraX + boundsX[hero2.typeId][hero2.sprite.frameCode], 
                                hero2.sprite.posY + cameraY + boundsY[hero2.typeId][hero2.sprite.frameCode], 
                                boundsWidth[hero2.typeId][hero2.sprite.frameCode], 
                                boundsHeight[hero2.typeId][hero2.sprite.frameCode])){
                            dispatchKey(53,true);
                            return;
                        }
                        for(index = 0;index<chestMap.length;index++){
                            if(chestMap[index][0]==currentMap){
                                // A chest can be tapped only while the hero stands within its tile
                                // span (8-pixel tiles) on its row or the row below it. Tiles 15 to
                                // 18 of a chest entry give its touch rectangle. Only the first
                                // chest the hero stands on is checked.
                                if (hero2.posX / 8 >= chestMap[index][2]
                                        && hero2.posX / 8 < chestMap[index][2] + chestMap[index][4]
                                        && (hero2.posY / 8 == chestMap[index][3]
                                        || hero2.posY / 8 == chestMap[index][3] + 1)) {
                                    if(isInside(x, y, cameraX+chestMap[index][15], cameraY+chestMap[index][16], chestMap[index][17], chestMap[index][18])){
                                        dispatchKey(53,true);
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }else{
                        for(index = 0;index<actors.length;index++){
                            if (!actors[index].hidden
                                && (actors[index].state == 1
                                || actors[index].state == 10
                                || actors[index].state == 11)
                                && actors[index].hp > 0) {  //有hp
                                if(isInside(x, y, 
                                        actors[index].posX + cameraX + boundsX[actors[index].typeId][actors[index].sprite.frameCode], 
                                        actors[index].posY + cameraY + boundsY[actors[index].typeId][actors[index].sprite.frameCode], 
                                        boundsWidth[actors[index].typeId][actors[index].sprite.frameCode], 
                                        boundsHeight[actors[index].typeId][actors[index].sprite.frameCode])){
                                    // A tapped live enemy is confirmed only if the hero can reach
                                    // it in at least one of 12 directions. Otherwise the tap falls
                                    // through and becomes a walk step.
                                    for (int dir = 0; dir < 12; dir++) {
                                        if (hero2.canReach(index, dir)) {
                                            dispatchKey(53,true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                 
                    critRate = x;
                    dodgeRate = y;
                    // Walking follows the longer axis of the tap's offset from the hero in world
                    // coordinates. An offset of 8 pixels or less on that axis is ignored, so taps
                    // near the hero do not move it.
                    if(Math.abs(critRate- cameraX -hero2.posX)>Math.abs(dodgeRate- cameraY -hero2.posY)){//在横坐标移动
                        if(hero2.posX< critRate - cameraX && critRate - cameraX -hero2.posX>8){//向右移动
                            dispatchKey(54,true);
                        }else if(hero2.posX> critRate - cameraX && hero2.posX-( critRate - cameraX)>8){//向左移动
                            dispatchKey(52,true);
                        }
                    }else{
                        if(hero2.posY> dodgeRate - cameraY && hero2.posY-( dodgeRate - cameraY)>8){//向上移动
                            dispatchKey(KEY_NUM2,true);
                        }else if(dodgeRate - cameraY > hero2.posY && dodgeRate - cameraY - hero2.posY>8){//向下移动
                            dispatchKey(KEY_NUM8,true);
                        }
                    }
                }
            }else if(gameState==16){
                rowHeight = 22;
                panelX = 15;
                panelY = 40;
                panelHeight = screenHeight-panelY-30;
                // lastKey2 is the number of whole 22-pixel rows that fit in the panel. Only 2 rows
                // can be chosen, so the row index is clamped to 0..1.
                lastKey2 = panelHeight/rowHeight;
                if(dialogState==0&&isInside(x, y, panelX, panelY, screenWidth-panelX*2, lastKey2*rowHeight)){
                    index = (y-panelY)/rowHeight;
                    if(index<0){
                        index = 0;
                    }else if(index>=2){
                        index = 1;
                    }
                    if(cursorY<index){
                        for(index2=index-cursorY;index2>0;index2--){
                            dispatchKey(KEY_NUM8,true);
                        }
                    }else if(cursorY>index){
                        for(index2=cursorY-index;index2>0;index2--){
                            dispatchKey(KEY_NUM2,true);
                        }
                    }else{
                        dispatchKey(KEY_NUM5,true);
                    }
                }
            }else if(gameState==10){

                if (bossDefeated) { //选择角色
                    // Each hero's hit box is twice the hero's width, centred on posX, and one
                    // height tall, ending at posY. The first tap only selects a hero; tapping the
                    // selected hero again confirms.
                    if (isInside(x, y, hero.posX - hero.width,
                            hero.posY - hero.height, hero.width << 1,
                            hero.height)) {
                        if (activeHeroIndex == 0) {
                            dispatchKey(KEY_NUM5, true);
                            return;
                        } else {//选中主角
                            activeHeroIndex = 0;
                        }
                    } else if (isInside(x, y, heroB.posX - heroB.width,
                            heroB.posY - heroB.height, heroB.width << 1,
                            heroB.height)) {
                        if (activeHeroIndex == 1) {
                            dispatchKey(KEY_NUM5, true);
                            return;
                        } else {//选中紫罗兰
                            activeHeroIndex = 1;
                        }
                    }
                } else if(hasDetail) {
                    rowHeight = 20;
                    panelWidth = 110;
                    panelX = (screenWidth-panelWidth)>>1;
                    
                    // The panel height is the item rows plus 10 pixels of padding plus a 27-pixel
                    // button strip. For example, 3 items give 60 + 37 = 97. The list area leaves
                    // out the bottom 33 pixels, where the two soft buttons sit.
                    panelHeight = itemCounts[actorSide]*rowHeight+10+27;
                    panelY = (screenHeight-panelHeight)>>1;
                    if (isInside(x, y, panelX + 10,
                            panelY + 5, panelWidth - 20,
                            panelHeight - 33)) {
                        index = (y - (panelY + 5)) / rowHeight;
                        if (index < 0) {
                            index = 0;
                        } else if (index >= itemCounts[actorSide]) {
                            index = itemCounts[actorSide] - 1;
                        }
                        if (this.counter < index) {
                            for (index2 = index - counter; index2 > 0; index2--) {
                                dispatchKey(KEY_NUM8, true);
                            }
                        } else if (this.counter > index) {
                            for (index2 = counter - index; index2 > 0; index2--) {
                                dispatchKey(KEY_NUM2, true);
                            }
                        } else {
                            dispatchKey(KEY_NUM5, true);
                        }
                    }else if(isInside(x, y, panelX + 3,
                            panelY + panelHeight - 25, 32,
                            22)){
                        dispatchKey(XConnection.keyCodes[0], true);
                    }else if(isInside(x, y, panelX + 77,
                            panelY + panelHeight - 25, 32,
                            22)){
                        dispatchKey(XConnection.keyCodes[1], true);
                    }
                }else{
                    rowHeight = 20;
                    panelWidth = 90;
                    panelX = (screenWidth-panelWidth)>>1;
                    
                    // The fixed menu has 4 rows of 20 pixels plus 20 pixels of padding, which
                    // gives 100 pixels centred on screen.
                    panelHeight = 4*rowHeight+20;
                    panelY = (screenHeight-panelHeight)>>1;
                    if (isInside(x, y, panelX + 5,
                            panelY + 10, panelWidth - 10,
                            panelHeight - 20)) {
                        index = (y - (panelY + 10)) / rowHeight;
                        if (index < 0) {
                            index = 0;
                        } else if (index >= 4) {
                            index = 3;
                        }
                        if (this.countOffset < index) {
                            for (index2 = index - this.countOffset; index2 > 0; index2--) {
                                dispatchKey(KEY_NUM8, true);
                            }
                        } else if (this.countOffset > index) {
                            for (index2 = countOffset - index; index2 > 0; index2--) {
                                dispatchKey(KEY_NUM2, true);
                            }
                        } else {
                            dispatchKey(KEY_NUM5, true);
                        }
                    }
                }
            }else if(gameState==12){
                if(isInside(x, y, 39, 84, 160, 64)){ //在物品栏
                    if(gridData!=null){
                        // The grid cells are 16 pixels square (>>4), with 10 columns and 4 rows.
                        // The slot number is row*10+column, and taps past the last item are
                        // ignored.
                        index = (y-84)>>4; //行
                        if(index<0){
                            index = 0;
                        }else if(index>=4){
                            index = 3;
                        }
                        index2 = (x-39)>>4; //列
                        if(index2<0){
                            index2 = 0;
                        }else if(index2>=10){
                            index2 = 9;
                        }
                        int slot = index*10+index2; //当前点击或确定选中的物品
                        // The first tap on a slot shows its info; a second tap on the same slot
                        // confirms it.
                        if(slot<gridData[0].length){
                            if(cursorIndex==slot){
                                dispatchKey(KEY_NUM5, true);
                                return;
                            }
                            cursorIndex = slot;
                            showItemInfo(gridData[0][cursorIndex], 150);
                        }
                    }else{
                        showItemInfo(-1, 150);
                    }
                }
            }else if(gameState==11){
                if(isInside(x, y, 39, 84, 160, 64) && itemIds2!=null){ //在物品栏
                    index = (y-84)>>4; //行
                    if(index<0){
                        index = 0;
                    }else if(index>=4){
                        index = 3;
                    }
                    index2 = (x-39)>>4; //列
                    if(index2<0){
                        index2 = 0;
                    }else if(index2>=10){
                        index2 = 9;
                    }
                    int slot = index*10+index2; //当前点击或确定选中的物品
                    if(slot<itemIds2[0].length){
                        if(cursorIndex==slot){
                            dispatchKey(KEY_NUM5, true);
                            return;
                        }
                        cursorIndex = slot;
                        showItemInfo(itemIds2[0][cursorIndex], 150);
                    }
                }
            }else if(gameState==9){
                if(hurtState==5){
                    if(actionDone){
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }
                    // The buttons start every 58 pixels and are 40 wide. The modulo test rejects
                    // taps in the gaps, so x = 100 (offset 60, remainder 2) hits button 1.
                    if(isInside(x, y, 40, 298, 160, 20) && (x-40)%58<40){//按钮处
                        index = (x-40)/58;
                        if(index<0){
                            index = 0;
                        }else if(index>=3){
                            index = 2;
                        }
                        if(this.mode<index){
                            for(index2 = index-mode;index2>0;index2--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(this.mode>index){
                            for(index2 = mode-index;index2>0;index2--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }else{
                            dispatchKey(KEY_NUM5,true);
                        }
                    }
                }else if(hurtState==13){
                    if(actionDone || rewardTable==null){
                        dispatchKey(KEY_NUM5,true);
                        return;
                    }
                    if(offerPanel){
                        if(isInside(x, y, 42, 220, 33, 22)){
                            dispatchKey(XConnection.keyCodes[0],true);
                        }else if(isInside(x, y, 167, 220, 33, 22)){
                            dispatchKey(XConnection.keyCodes[1],true);
                        }else if(isInside(x, y, 48, 165, 144, 21)){
                            if(selectedRow==0){
                                //左右箭头按钮位于文字之后
                                index = font.stringWidth("\u732e\u3010\u7d2b\u7f57\u5170\u3011") + 62;
                                if(isInside(x, y, index-40, 165, 35, 21)){
                                    dispatchKey(KEY_NUM4,true);
                                }else if(isInside(x, y, index+5, 165, 35, 21)){
                                    dispatchKey(KEY_NUM6,true);
                                }
                            }else{
                                selectedRow = 0;
                            }
                        }else if(isInside(x, y, 48, 186, 144, 21)){
                            if(selectedRow==1){
                                index = font.stringWidth("\u732e\u3010\u7d2b\u7f57\u5170\u3011") + 62;
                                if(isInside(x, y, index-40, 186, 35, 21)){
                                    dispatchKey(KEY_NUM4,true);
                                }else if(isInside(x, y, index+5, 186, 35, 21)){
                                    dispatchKey(KEY_NUM6,true);
                                }
                            }else{
                                selectedRow = 1;
                            }
                        }
                    }else if(isInside(x, y, 40, 298, 160, 20) && (x-40)%88<40){//按钮处
                        index = (x-40)/88;
                        if(index<0){
                            index = 0;
                        }else if(index>=2){
                            index = 1;
                        }
                        if(this.mode<index){
                            for(index2 = index-mode;index2>0;index2--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(this.mode>index){
                            for(index2 = mode-index;index2>0;index2--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }else{
                            dispatchKey(KEY_NUM5,true);
                        }
                    }
                }else if(hurtState==100){
                    if(isInside(x, y, 40, 298, 160, 20) && (x-40)%88<40){//按钮处
                        index = (x-40)/88;
                        if(index<0){
                            index = 0;
                        }else if(index>=2){
                            index = 1;
                        }
                        if(this.mode<index){
                            for(index2 = index-mode;index2>0;index2--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(this.mode>index){
                            for(index2 = mode-index;index2>0;index2--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }else{
                            dispatchKey(KEY_NUM5,true);
                        }
                    }
                }else{
                    // In any other hurt state, a tap anywhere counts as a confirm.
                    dispatchKey(KEY_NUM5,true);
                }
            }else if(gameState==8){
                    ///点击选中功能
                    if(isInside(x, y, 36, 54, 169, 22)) {
                        // Tab tabs are 28 pixels wide, six of them, clamped to 0..5. Switching
                        // tabs never confirms.
                        index = (x-36)/28;
                        if(index<0){
                            index = 0;
                        }else if(index>=6){
                            index = 5;
                        }
                        if(currentPage<index){
                            for(index2 = index-currentPage;index2>0;index2--){
                                dispatchKey(KEY_NUM6,true);
                            }
                        }else if(currentPage>index){
                            for(index2 = currentPage-index;index2>0;index2--){
                                dispatchKey(KEY_NUM4,true);
                            }
                        }
                    }else if(currentPage==2){
                        
                        if(isInside(x, y, 106, 89, 90, 65)) {
                            index = (y-89)/16;
                            if(index<0){
                                index = 0;
                            }else if(index>=4){
                                index = 3;
                            }
                            // defense is added as a scroll offset, so the visible row index
                            // becomes an absolute list index before it is compared with the
                            // cursor.
                            index = index+defense;
                            if(chapterNo<index){
                                for(index2 = index-chapterNo;index2>0;index2--){
                                    dispatchKey(KEY_NUM8,true);
                                }
                            }else if(chapterNo>index){
                                for(index2 = chapterNo-index;index2>0;index2--){
                                    dispatchKey(KEY_NUM2,true);
                                }
                            }
                        } 
                    }else if(currentPage==3){
                        if(inSubSelect){
                            if(isInside(x, y, 95, 129, 58, 36)) {
                                // The two choices split at y = 147. The first tap on a choice
                                // selects it and a repeat tap confirms; the confirm is sent before
                                // hp is set.
                                if(y<147){
                                    if(hp==0){
                                        dispatchKey(KEY_NUM5,true);
                                    }
                                    hp = 0;
                                }else{
                                    if(hp==1){
                                        dispatchKey(KEY_NUM5,true);
                                    }
                                    hp = 1;
                                }
                            }else if(isInside(x, y, 86, 175, 31, 21)){
                                dispatchKey(XConnection.keyCodes[0],true);
                            }else if(isInside(x, y, 127, 175, 31, 21)){
                                dispatchKey(XConnection.keyCodes[1],true);
                            }
                        }else if(isInside(x, y, 40, 102, 16, 135)) {
                            // The rows are 17 pixels high, and up to 8 are visible. Like the
                            // chapter list above, they are offset by defense.
                            index = (y-102)/17;
                            if(index<0){
                                index = 0;
                            }else if(index>=8){
                                index = 7;
                            }
                            index = index+defense;
                            if(cursorRow<index){
                                for(index2 = index-cursorRow;index2>0;index2--){
                                    dispatchKey(KEY_NUM8,true);
                                }
                            }else if(cursorRow>index){
                                for(index2 = cursorRow-index;index2>0;index2--){
                                    dispatchKey(KEY_NUM2,true);
                                }
                            }else{
                                dispatchKey(KEY_NUM5,true);
                            }

                        }
                    }
                }
            }
    }

    boolean isInside(int keyX, int keyY, int x, int y, int width, int height)
    {
        // The edges are inclusive, so a region matches width+1 by height+1 pixels.
        return keyX >= x && keyX <= x + width && keyY >= y && keyY <= y + height;
    }

    protected void pointerReleased(int x, int y)
    {
        // magicPoints is reset on every release, so the next tap always starts from sub-table 0 of
        // the current state.
        if(!XConnection.flagY){
            return;
        }
        magicPoints = 0;
        // 100 means no key is held. A key sent from a touch is released here once, and then the
        // sentinel is restored.
        if (currentState != 100) {
            keyReleased(currentState);
            currentState = 100;
        }
    }

    protected void keyPressed(int keyCode) {
        // The raw code is stored before the letter keys are mapped, so it keeps the physical key
        // even though pressKey gets the mapped digit.
        evasionLevel = keyCode;
        switch (keyCode) {
            case 98://b 映射为数字键8
                keyCode = KEY_NUM8;
                break;
            case 102://f 映射为数字键4
                keyCode = KEY_NUM4;
                break;
            case 103://g 映射为数字键5
                keyCode = KEY_NUM5;
                break;
            case 104://h 映射为数字键6
                keyCode = KEY_NUM6;
                break;
            case 109://m 映射为数字键0
                keyCode = KEY_NUM0;
                break;
            case 116://t 映射为数字键2
                keyCode = KEY_NUM2;
                break;
            default:
                break;
        }
        // While paused, only the raw code is recorded, and no game key is dispatched.
        if(paused){//不接收游戏功能键
            return;
        }
        pressKey(keyCode);
    }

    void pressKey(final int keyCode) {
        // Dispatching comes before updateSkillIndex, so the index reflects the state after the key
        // is handled.
        dispatchKey(keyCode, false);
        updateSkillIndex();
    }

}
