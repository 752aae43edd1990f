/*
 * Runs a block-matching puzzle on a Nokia full-screen canvas. A GameLoop thread steps a numbered
 * state machine about 20 times a second, then calls repaint and serviceRepaints. Static screens,
 * text and the side panel are drawn into an off-screen buffer. paint copies that buffer and, in
 * state 2, calls playing, which applies gravity, elevator movement and matching before drawing the
 * sprites, so the board advances only when paint runs. drawRack parses blokDown.rack into the map
 * grid and the sprite array. Key callbacks only set flags that the loop consumes, and the first
 * setGameState call starts the thread.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas{
    
    /**
     * Size of the sprite pool. Blocks fill it from index 0, counted by spritesInLevel. Several
     * loops stop one short of the end (SPRITES - 1 or Sprite.totalSprites - 1), which leaves the
     * top slot out of block handling.
     */
    private static final int SPRITES = 28;
    /**
     * Target tick period in milliseconds: 1000 / 20 = 50. The loop aims for 20 ticks per second
     * and sleeps for whatever part of the 50 ms a tick did not use.
     */
    private static final int DELAY = (1000/20);
    /**
     * Pixel size of one grid cell, 6 wide and 5 high. BLOCK_WIDTH + 4 is also used as the map row
     * stride of 10 cells. The map holds 6 * 5 * 4 = 120 cells, which is 12 rows of 10.
     */
    private static final int BLOCK_WIDTH = 6, BLOCK_HEIGHT = 5;
    /**
     * Index into blokDown.rack of the first level a new game plays; the side panel shows level +
     * 1.
     */
    private static final int START_LEVEL = 0;
    /**
     * Ticks the elevator stands still after reversing at an obstacle. checkElevator counts
     * elevatorPause down and moves the elevator only when it is 0.
     */
    private static final int ELEVATOR_PAUSE = 4;
    
    int width, height;
    
    /**
     * Current state read by GameLoop.run: 1 new game, 2 play, 3 time ran out, 4 lives banner, 5
     * high-score entry, 6 level cleared, 7 options, 8 back to play, 9 retry level, 10 title cycle,
     * 11 sync question, 12 syncing, 13 exit question, 14 all levels done. The loop ends once it is
     * 0 or below.
     */
    int gameState;
    /**
     * Ticks spent in the current state. setGameState zeroes it, and each state tests gameTicker++
     * == 0 first, so that test is true on the first tick after a state change and the counter
     * still advances every tick.
     */
    int gameTicker;
    /**
     * level is a 0-based rack index. timeLeft is in seconds and is shown as minutes and seconds.
     * lives counts spare lives and starts at 2.
     */
    int score, level, lives, timeLeft;
    /**
     * Ticks until timeLeft drops by one. It is reloaded with 20, so at 20 ticks per second one
     * game second passes per real second.
     */
    int timerDelay;
    /**
     * Ticks until the low-time flash toggles. playing reloads it with 3, 2 or 1 as time runs
     * lower, so the flash speeds up.
     */
    int timerLeftCnt;
    /**
     * Number of sprite slots drawRack filled with blocks; block loops iterate only up to this
     * count.
     */
    int spritesInLevel;
    /**
     * Blocks not yet cleared. Each match subtracts linksFnd + 1, and reaching 0 ends the level
     * with state 6.
     */
    int spritesLeft;
    /**
     * Matches counted by the latest top-level checkLink call.
     */
    int linksFnd;
    /**
     * Cursor pixel position on the board. States 5, 10 and 11 reuse these fields as scratch values
     * for menu markers, scores and the title animation.
     */
    int cursorX, cursorY;
    /**
     * Countdown until cursorFF flips; drawCursor reloads it with 3.
     */
    int cursorFFtmr;
    /**
     * Index of the held sprite, -1 when nothing is held.
     */
    int cursorHoldingIX;
    /**
     * Key code of the last press that is not a game action, or -1 once consumed. Menus compare it
     * with KEY_STAR and the number keys.
     */
    int keyLast = -1;
    /**
     * Top-left corner of the chosen panel inside the banner image, set by setBanner.
     */
    int bannerCx, bannerCy;
    int bannerFloatIX;
    /**
     * Banner slide offset. It is negative while the banner slides in, 0 while it rests and bobs,
     * and positive while it slides out. paint moves it 4 px per frame and turns the banner off
     * once it passes height.
     */
    int bannerYoff;
    /**
     * 22 for a one-row banner panel, 44 for a two-row one.
     */
    int bannerHeight;
    int elevatorPause;
    
    /**
     * Vertical bob offsets from -3 to 3 px, read one entry per paint while the banner rests. The
     * 22 entries give one bob cycle every 22 frames, and index 7 holds 0.
     */
    int[] bannerFloat = {-3,-3,-3,-3,-2,-2,-1,0,1,2,2,3,3,3,3,2,2,1,0,-1,-2,-2};
    
    /**
     * cursorFF is the blink phase of the held-block outline; cursorOn enables drawCursor in paint.
     */
    boolean cursorHolding = false, cursorFF = false, cursorOn;
    /**
     * Set during playing when the held block has no support; while set, cursorMoveBy will not move
     * the block.
     */
    boolean cursorFalling;
    boolean timerLeftFF;
    /**
     * True once the GameLoop thread has been started, so setGameState starts it only once.
     */
    boolean running = false;
    boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyStar;
    boolean bannerOn = false;
    /**
     * Start time of the current tick, later overwritten with the tick's elapsed milliseconds.
     */
    long time;
    
    private GameLoop gameLoop;
    Display display;
    BlokDown blokDown;
    ScoreList scoreList;
    /**
     * Sprite sheet loaded in the constructor, with a separate version for colour displays. The
     * smaller images below are bands copied out of it.
     */
    Image gameArt;
    Image buffer, smallText, bigText, digit, banner, titleImg;
    Graphics bufferG, smallTextG, bigTextG, digitG, bannerG, titleImgG;
    /**
     * Nokia DirectGraphics view of bufferG, used for image draws into the buffer.
     */
    DirectGraphics bufferDG;
    
    Sprite[] sprite = new Sprite[SPRITES];
    Sprite elevator;
    
    /**
     * Board grid with 10 cells per row, indexed as column + row * 10. drawRack fills it from rack
     * digits and zeroes cells that held blocks or the elevator, so it keeps only terrain codes.
     * Code 1 is ground for falling blocks, and code 54 blocks the cursor.
     */
    private int[] map = new int[BLOCK_WIDTH * BLOCK_HEIGHT * 4];
    
    /**
     * Glyph alphabet. A character's index selects its glyph in smallText and its advance in
     * charWidth, and is the value stored in nameTxt. Characters not listed here, including spaces
     * and capitals, draw nothing and advance 3 px.
     */
    private static String validChars = "0123456789abcdefghijklmnopqrstuvwxyz.,!?";
    
    /**
     * Horizontal advance in pixels for each validChars entry, in the same order: 6 for most, 3 for
     * 'i', 5 for 'j', 4 for '.' and ',', 3 for '!' and 6 for '?'.
     */
    private int[] charWidth = {
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,3,5,
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,
        BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,BLOCK_WIDTH,
        BLOCK_WIDTH,4,4,
        3,6
    };
    
    /**
     * High-score name as five validChars indices. 10 is 'a', which matches the "aaaaa" drawn when
     * name entry starts.
     */
    int[] nameTxt = {10,10,10,10,10};
    /**
     * Which of the five name letters the up and down keys change, 0 to 4.
     */
    int nameCurPos = 0;
    
    /**
     * Builds all off-screen images and the sprite pool. It must run before setGameState, because
     * the loop draws through these fields. The screen size is stored in Sprite's static fields
     * before any sprite is created.
     */
    GameCanvas(Display display, BlokDown blokDown){
        
        this.blokDown = blokDown;
        this.display = display;
        width = getWidth();
        height = getHeight();
        
        Sprite.screenWidth = width;
        Sprite.screenHeight = height;
        
        scoreList = new ScoreList();
        
        // Full-screen back buffer; state code draws here and paint copies it to the screen each
        // frame.
        buffer = Image.createImage(width,height);
        bufferG = buffer.getGraphics();
        bufferDG = DirectUtils.getDirectGraphics(bufferG);
        
        // Holds two 5-px rows of 20 glyphs each (100 px wide), so drawChar can address 40 glyphs.
        smallText = Image.createImage(
                100, BLOCK_HEIGHT * 2);
        smallTextG = smallText.getGraphics();
        bigText = Image.createImage(88,32);
        bigTextG = bigText.getGraphics();
        
        // Ten digits 5 px wide (50 px in all) and 9 px tall, selected by drawNumber.
        digit = Image.createImage( 50, BLOCK_HEIGHT * 2 - 1);
        digitG = digit.getGraphics();
        titleImg = Image.createImage(74,45);
        titleImgG = titleImg.getGraphics();
        
        // Banner sheet created through DirectUtils and filled with ARGB 0. setBanner picks panels
        // that are 48 px apart across and 22 px apart down.
        banner = DirectUtils.createImage(97,111,0);
        bannerG = banner.getGraphics();
        
        try{
            // Chooses "/g2.png" on colour displays and "/g.png" otherwise. On IOException gameArt
            // stays null and only a message is printed.
            gameArt = Image.createImage("/g" + (display.isColor() ? "2" : "") + ".png");
        }catch(IOException e){
            System.out.println("Unable to load image!!");
        }
        
        // Each slot is created with the block cell size and gameArt; drawRack later activates and
        // positions the ones a level needs.
        for(int i = 0; i < SPRITES; i++){
            sprite[i] = new Sprite(BLOCK_WIDTH, BLOCK_HEIGHT, 16, 1, gameArt);
        }
        
        // Aliases the pool slot at index Sprite.totalSprites - 1 as the elevator; drawRack resets
        // it with the others.
        elevator = sprite[Sprite.totalSprites - 1];
        
        // Each drawImage with a negative y copies a band of gameArt, starting that many pixels
        // down, into the top of a small image. Digits come from y 15, banners from 45, big text
        // from 201, small text from 5 and the title from 156.
        digitG.drawImage(gameArt,0,-1*(BLOCK_HEIGHT*3),Graphics.LEFT|Graphics.TOP);        
        bannerG.drawImage(gameArt,0,-1*(BLOCK_HEIGHT*9),Graphics.LEFT|Graphics.TOP);        
        bigTextG.drawImage(gameArt,0,-1*201,Graphics.LEFT|Graphics.TOP);        
        smallTextG.drawImage(gameArt,0,-1*(BLOCK_HEIGHT*1),Graphics.LEFT|Graphics.TOP);        
        titleImgG.drawImage(gameArt,0,-1*156,Graphics.LEFT|Graphics.TOP);        
    }    
    
    /**
     * Clears the buffer and shows one 8-px row of bigText centred at the top, with a divider line
     * at y 9. Row y is selected by shifting the image up y * 8 px under an 88x8 clip, so
     * showTitle(2) shows image rows 16 to 23.
     */
    void showTitle(int y){
        
        clearBuffer();
        bufferG.setClip((width - 88) / 2,0,88,8);
        bufferDG.drawImage(bigText,(width - 88) / 2,-1 * (y * 8),Graphics.LEFT|Graphics.TOP, 0);
        // Restores a full clip so later buffer drawing is not confined to the title strip.
        bufferG.setClip(0,0,width + 1,height + 1);
        bufferG.setColor(0);
        bufferG.drawLine(0,9,width,9);
    }
    
    void drawText(int x, int y, String s){
        
        int origX = x, textPos = 0;
        
        // Appending a newline makes the loop also emit the final line; a string that already ends
        // in '\n' gets one extra empty line.
        s += "\n";
        
        for(int ix = s.indexOf("\n",textPos); ix > -1; ix = s.indexOf("\n",textPos)){
            
            String w = s.substring(textPos,ix);
            int i, j, spaceSize = BLOCK_WIDTH / 2;
            textPos = ix + 1;
            
            // x == -1 centres every line
            if(origX == -1){
                x = 0;
                for(i = 0; i < w.length(); i++){
                    j = validChars.indexOf(w.charAt(i));
                    // The width is summed with the same advances the drawing loop uses. For
                    // example, "yes" is 18 px wide, so it starts at (width - 18) / 2.
                    x += (j > -1 ? charWidth[j] : spaceSize);
                }
                x = (width - x) / 2;
            }else{
                x = origX;
            }            
            
            for(i = 0; i < w.length(); i++){
                j = validChars.indexOf(w.charAt(i));
                // Unknown characters advance the position but draw nothing.
                if(j > -1) drawChar(x,y,j);
                x += (j > -1 ? charWidth[j] : spaceSize);
            }
            
            y += (BLOCK_HEIGHT + 1);
        }
        // drawChar leaves a 5x5 clip behind, so the full clip is restored here.
        bufferG.setClip(0,0,width + 1,height + 1);        
    }
    
    /**
     * Copies glyph c from smallText, which holds 20 glyphs per 5-px row, into a 5x5 clip at (x,
     * y). For c = 23 ('n') the source offset is (15, 5). The clip is left set for the caller to
     * reset.
     */
    void drawChar(int x, int y, int c){
        
        int dx = 5 * (c % 20);
        int dy = 5 * (c / 20);
        
        bufferG.setClip(x,y,5,5);                
        bufferDG.drawImage(smallText,(x - dx),(y - dy),Graphics.LEFT|Graphics.TOP, 0);
    }
    
    /**
     * Selects banner panel i from a two-column grid: column i & 1 in 48-px steps and row i / 2 in
     * 22-px steps, two rows tall from i = 6 on. For i = 5 that gives cx 48 and cy 44. bannerYoff
     * starts at -(height / 2 + extra height), so paint slides the panel down into place. Index 7
     * of bannerFloat holds 0, so bobbing starts from rest.
     */
    void setBanner(int i){
        
        bannerHeight = (i < 6 ? 22 : 44);
        bannerOn = true;
        bannerCy = (i / 2) * 22;
        bannerCx = (i & 1)  * 48;
        bannerYoff = -1 * ((height / 2) + (bannerHeight - 22));
        
        bannerFloatIX = 7;
    }
    
    /**
     * Starts the slide-out. A positive offset makes paint push the banner down 4 px per frame
     * until it passes height and bannerOn turns false, which the waiting states poll.
     */
    void clearBanner(){
        bannerYoff = 4;
    }    
    
    /**
     * Switches state and zeroes gameTicker so the next tick runs the new state's setup branch. The
     * first call creates and starts GameLoop. Direction and fire flags are cleared, but keyLast is
     * not.
     */
    void setGameState(int newState){
        
        gameState = newState;
        gameTicker = 0;
        
        if(!running){
            gameLoop = new GameLoop(this);
            gameLoop.start();        
            running = true;
        }

        keyFire = keyRight = keyLeft = keyDown = keyUp = false;
    }
    
    /**
     * Shows minutes as one digit and seconds as two; timeLeft = 125 shows 2 and 05.
     */
    public void drawTimeLeft(){        
        
        drawNumber(width - (BLOCK_WIDTH * 3) - 4, BLOCK_HEIGHT * 2, timeLeft / 60, 1);
        drawNumber(width - (BLOCK_WIDTH * 2) - 2, BLOCK_HEIGHT * 2, timeLeft % 60, 2);
    }
    
    public void drawScore(){
        
        // Shows the score as five digits with leading zeros.
        drawNumber(width - (BLOCK_WIDTH * 5) - 2, BLOCK_HEIGHT * 6 + 2, score, 5);    
    }
    
    public void drawLevel(){
        
        // Shows the 1-based level number as two digits.
        drawNumber(width - (BLOCK_WIDTH * 2) - 2, BLOCK_HEIGHT * 10 + 4, level + 1, 2);
    }
    
    /**
     * Draws the lowest p decimal digits of n with leading zeros, right to left. The rightmost
     * digit goes at x + 6 * (p - 1), each drawn through a 5x9 clip over the digit strip shifted
     * left by digit * 5. n = 42 with p = 3 gives 0, 4, 2, and any digits above p are dropped.
     */
    public void drawNumber(int x, int y, int n, int p){
        
        x += BLOCK_WIDTH * (p - 1);
        for(int ix = 0; ix < p; ix++){
            bufferG.setClip(x,y,5,9);
            bufferDG.drawImage(digit,x-((n % 10) * 5),y,Graphics.LEFT|Graphics.TOP, 0);
            n /= 10;
            x -= BLOCK_WIDTH;
        }
        bufferG.setClip(0,0,width,height);
    }
    
    /**
     * Fills the whole buffer white under a full clip, since earlier calls may leave a small clip
     * set.
     */
    public void clearBuffer(){
                
        bufferG.setClip(0,0,width + 1,height + 1);
        bufferG.setColor(0xffffff);
        bufferG.fillRect(0,0,width,height);                        
    }
    
    /**
     * Draws the 35-px side panel at the right edge over a white buffer, then its current time,
     * score and level.
     */
    public void drawGameScreen(){
        
        clearBuffer();
        
        // Three boxes at y 0, 22 and 44. The image offset grows by 22 along with the clip's y, so
        // every box shows the same gameArt rows, 24 to 44.
        for(int ix = 0; ix < 3; ix++){
            bufferG.setClip(width - 35,ix * 22,35,BLOCK_HEIGHT*4+1);
            bufferDG.drawImage(gameArt,width - 35,-1 * (BLOCK_WIDTH * 4) + ix * (BLOCK_HEIGHT * 4 + 2),Graphics.LEFT|Graphics.TOP, 0);
        }

        // The two label strips come from gameArt columns 35 to 69: rows 24 to 32 go to y 22, and
        // rows 33 to 41 go to y 44.
        bufferG.setClip(width - 35,22,35,9);
        bufferDG.drawImage(gameArt,width - 70,-2,Graphics.LEFT|Graphics.TOP, 0);

        bufferG.setClip(width - 35,44,35,9);
        bufferDG.drawImage(gameArt,width - 70,11,Graphics.LEFT|Graphics.TOP, 0);
        
        bufferG.setClip(0,0,width,height);
        
        drawTimeLeft();
        drawScore();
        drawLevel();
        
    }
    
    /**
     * Maps a pixel to its cell: column x / 6 plus row y / 5 times the row stride of 10. For
     * example, (13, 7) gives column 2, row 1, index 12. No bounds check is made here.
     */
    public int getMap(int x, int y){
        
        return map[(x / BLOCK_WIDTH) + (y/BLOCK_HEIGHT) * (BLOCK_WIDTH + 4)];
    }
    
    public void cursorReset(){
        
        cursorX = cursorY = 0;
        cursorOn = cursorHolding = false;
        cursorHoldingIX = -1;
        cursorFalling = cursorFF = false;
        cursorFFtmr = 3;
    }
    
    /**
     * Moves the cursor by (x, y) pixels, but only while it sits exactly on a cell, and only
     * horizontally while it holds a block. The target must lie inside the 10 x 12 grid and must
     * not be code 54. When holding, the target must also be an empty cell (map 0 or below) and the
     * held block must not be falling. A successful move clears the direction flags, so one press
     * moves one cell.
     */
    public void cursorMoveBy(int x, int y){
        
        int newX, newY;
        
        if((cursorX % BLOCK_WIDTH <= 0) && (cursorY % BLOCK_HEIGHT <= 0) && (!cursorHolding || (y == 0))){
            
            newX = x + cursorX;
            newY = y + cursorY;
            
            if((newX >= 0) && (newY >= 0) &&
                (newX / BLOCK_WIDTH <= BLOCK_WIDTH + 4 - 1) && (newY / BLOCK_HEIGHT <= 11) &&
                (getMap(newX,newY) != 54) &&
                (newX % BLOCK_WIDTH <= 0) && (newY % BLOCK_HEIGHT <= 0) && (!cursorHolding || ((getMap(newX,newY) <= 0) && !cursorFalling))){
                
                if(cursorHolding){               
                    
                    // A held block also cannot move into a cell whose centre point (x + 3, y + 2)
                    // lies inside any active sprite.
                    for(int i = 0; i < Sprite.totalSprites; i++){
                        if(sprite[i].on && sprite[i].pixelWithin(newX + 3,newY + 2)){
                            return;
                        }
                    }
                    
                    cursorX = newX;
                    cursorY = newY;
                    keyRight = keyLeft = keyDown = keyUp = false;                                        
                    // The held sprite moves with the cursor and is placed directly in the target
                    // cell.
                    sprite[cursorHoldingIX].x = cursorX;
                    sprite[cursorHoldingIX].y = cursorY;
                }else{
                    cursorX = newX;
                    cursorY = newY;
                    keyRight = keyLeft = keyDown = keyUp = false;
                }
            }
        }
    }
    
    /**
     * Toggles holding. Releasing snaps the cursor down to its cell's top-left corner; the block
     * stays where it is, and checkSprite lets it fall if unsupported. Grabbing takes the first
     * sprite, excluding the last slot, whose area contains the cursor's cell centre, and moves the
     * cursor to that sprite's position.
     */
    public void cursorPick(){
        
        if(cursorHolding){
            cursorHolding = false;
            cursorX = (cursorX / BLOCK_WIDTH) * BLOCK_WIDTH;            
            cursorY = (cursorY / BLOCK_HEIGHT) * BLOCK_HEIGHT;
        }else{
            for(int i = 0; i < Sprite.totalSprites - 1; i++){
                if(sprite[i].pixelWithin(cursorX + 3, cursorY + 2)){
                    cursorHoldingIX = i;
                    cursorHolding = true;
                    cursorX = sprite[i].x;
                    cursorY = sprite[i].y;                    
                    return;
                }
            }
        }    
    }
    
    /**
     * Builds level `level`. It resets the cursor and sprites, then reads one character per cell
     * from blokDown.rack[level], with value = char - '0'. Code 1 is drawn as a black wall cell,
     * codes 2 to 9 each activate the next sprite with frame i - 1, codes 11 to 53 place the
     * elevator, and all other codes stay in map. With resetTime true, timeLeft is reloaded from
     * rackTime[level]; with false, the remaining time is kept.
     */
    public void drawRack(boolean resetTime){
        
        int i;
        int ix, x = 0, y = -1 * (BLOCK_HEIGHT), c = 1;
        
        bufferG.setColor(0xffffff);
        // Blanks a 60 x 70 px area before the new rack is drawn.
        bufferG.fillRect(0,(height / 2) - 35,BLOCK_WIDTH * 10,BLOCK_HEIGHT * 14);
        bufferG.setColor(0);        
        
        cursorReset();        
        spritesInLevel = 0;
        for(ix = 0; ix < SPRITES; ix++) sprite[ix].reset();
        elevatorPause = 0;
        
        // Reads 120 cells in 12 rows of 10; y starts at -5 so the first row lands at y 0.
        for(ix = 0; ix < 2 * (BLOCK_WIDTH + 4) * (BLOCK_HEIGHT + 1); ix++){
            
            if((ix % (BLOCK_WIDTH + 4)) == 0){
                x = 0;
                y += BLOCK_HEIGHT;
            }
            
            map[ix] = i = (blokDown.rack[level].charAt(ix) - '0');
            
            if(i == 1){
                bufferG.fillRect(x,y,BLOCK_WIDTH,BLOCK_HEIGHT);
                // The cursor starts on the first wall cell found in reading order.
                if(c == 1){
                    c = 0;
                    cursorX = x;
                    cursorY = y;
                    cursorOn = true;            
                    cursorHolding = false;
                }
            }else if((i < 10) && (i > 0)){
                
                Sprite s = sprite[spritesInLevel++];
                s.setFrame(i-1);
                s.moveTo(x,y);
                s.on = true;
                // Block cells are cleared in map so only terrain remains; the blocks live in the
                // sprite array.
                map[ix] = 0;
            }else if((i > 10) && (i < 54)){
                
                map[ix] = 0;
                
                // Codes 50 to 53 set the elevator moving right, left, down or up; other codes from
                // 11 to 49 place it without setting a direction.
                switch(i){
                    case 50: elevator.setDirection(1,0); break;
                    case 51: elevator.setDirection(-1,0); break;
                    case 52: elevator.setDirection(0,1); break;
                    case 53: elevator.setDirection(0,-1); break;
                }
                
                elevator.moveTo(x,y);
                elevator.on = true;
            }            
            
            x += BLOCK_WIDTH;
        }
        
        spritesLeft = spritesInLevel;
        if(resetTime) timeLeft = blokDown.rackTime[level];
        // Restarts the one-second tick count and the low-time flash.
        timerDelay = 20;
        timerLeftCnt = 2;
        timerLeftFF = true;
        
        drawTimeLeft();
        drawLevel();
        clearKeys();
    }
    
    /**
     * Drops every pending key flag and keyLast, so input made before a state change is not acted
     * on.
     */
    public void clearKeys(){
        keyStar = keyFire = keyRight = keyLeft = keyDown = keyUp = false;
        keyLast = -1;
    }    

    /**
     * Copies the buffer, then draws per-frame overlays on the screen graphics: in state 2 the play
     * step through playing, then the cursor and the banner. Because playing changes game data,
     * each repaint during play is one simulation step.
     */
    protected void paint(Graphics g){
        
        DirectGraphics directG = DirectUtils.getDirectGraphics(g);
        
        directG.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP, 0);
        
        switch(gameState){
            case 2: playing(g); break;
        }
        
        if(cursorOn) drawCursor(g);
        
        if(bannerOn){

            int x, y;
            
            // With a 128-px-tall screen and a 22-px panel, setBanner starts bannerYoff at -64 and
            // the panel rests at y 53. Slide-in therefore takes 16 frames, and slide-out runs from
            // offset 4 until it passes 128, which takes 32 frames.
            x = (width - 83) / 2;
            
            if(bannerYoff < 0){
                y = (height - bannerHeight) / 2 + bannerYoff;
                bannerYoff += 4;
                if(bannerYoff > 0) bannerYoff = 0;
            }else if(bannerYoff > 0){
                // While the banner slides out, the bob index does not advance, so the last bob
                // offset is held.
                y = (height - bannerHeight) / 2 + bannerYoff + bannerFloat[bannerFloatIX];
                bannerYoff += 4;
                if(bannerYoff > height) bannerOn = false;
            }else{
                y = (height - bannerHeight) / 2 + bannerFloat[bannerFloatIX++];
            }
            
            if(bannerFloatIX == bannerFloat.length){
                bannerFloatIX = 0;
            }

            // Clips to one 49-px-wide panel so only the selected cell of the banner sheet shows.
            g.setClip(x,y,49,bannerHeight + 1);
            directG.drawImage(banner,x - bannerCx,y - bannerCy,Graphics.LEFT|Graphics.TOP, 0);
            g.setClip(0,0,width,height);
        }
    }
    
    /**
     * One play step, run from paint. It moves and draws the elevator and removes blocks whose
     * dying animation has finished. It then applies gravity, matches and scores blocks, draws
     * them, and flashes the time area when under 25 seconds. cursorFalling is cleared first and
     * set again by checkSprite.
     */
    public void playing(Graphics g){
        
        cursorFalling = false;
        
        if(elevator.on){
            checkElevator();
            elevator.paint(g);
        }
        
        for(int i = 0; i < spritesInLevel; i++){
            if(sprite[i].on){
                
                // Moving a finished block to x = -100 keeps pixelWithin tests on the board from
                // hitting it. A block still held is released through cursorPick.
                if(sprite[i].frame > 13){ //finished dying
                    sprite[i].on = false;
                    sprite[i].x = -100;
                    if(cursorHolding && (cursorHoldingIX == i)){
                        cursorPick();
                    }
                }
                // Gravity is applied to every active block slot below SPRITES - 1.
                if(i < SPRITES - 1) checkSprite(sprite[i]);
            }
        }
        
        for(int i = 0; i < spritesInLevel; i++){
            
            if(sprite[i].on){
                // Only settled blocks match: frame below 8, aligned to the grid, and not falling.
                if((i < SPRITES - 1) && (sprite[i].frame < 8) &&
                        ((sprite[i].x % BLOCK_WIDTH) == 0) && (sprite[i].y % BLOCK_HEIGHT == 0)&& !sprite[i].falling){
                    
                    checkLink(sprite[i], 0, sprite[i].frame);
                    if(linksFnd > 0){
                        // A match scores 20 * linksFnd squared, so one link gives 20, two give 80
                        // and three give 180. linksFnd + 1 blocks are taken off the count.
                        score += (10 * (2 * (linksFnd * linksFnd)));
                        spritesLeft -= (linksFnd + 1);
                        drawScore();
                        if(spritesLeft == 0) setGameState(6);
                    }                    
                }
                
                sprite[i].paint(g);
                
                // Frames 8 and up are the dying animation. Each painted frame advances it, and
                // once past 13 the block is removed on the next step.
                if(sprite[i].frame > 7){
                    sprite[i].frame++;
                }
            }
        }
        
        g.setClip(0,0,width,height);
        // Below 25 seconds, the flash toggles every 3 frames above 15 s, every 2 frames above 8 s,
        // and every frame otherwise.
        if(timeLeft < 25){
            if(--timerLeftCnt == 0){
                timerLeftCnt = timeLeft > 15 ? 3 : (timeLeft > 8 ? 2 : 1);
                timerLeftFF = !timerLeftFF;
            }
            
            if(timerLeftFF){
                // The flash is pale yellow on colour screens and white on others, drawn over the
                // strip at the top of the side panel.
                g.setColor(display.isColor() ? 0xffff84 : 0xffffff);
                g.fillRect(width - (BLOCK_WIDTH * 5) - 2, 2, (BLOCK_WIDTH * 5), BLOCK_HEIGHT + 3);
            }
        }
    }
    
    /**
     * Draws an arrow pointer offset from the cursor position. The blink phase flips every fourth
     * call, as the timer counts 3, 2, 1, 0. While holding, the cursor is pulled to the held
     * sprite's position, since that sprite may fall or ride the elevator. A 1-px outline around
     * the sprite then blinks between white and black.
     */
    public void drawCursor(Graphics g){
        
        if(cursorFFtmr-- == 0){
            cursorFF = !cursorFF;
            cursorFFtmr = 3;
        }

        g.setColor(0xffffff);
        g.fillRect(cursorX + 5, cursorY + 4, 4, 4);
        g.fillRect(cursorX + 8, cursorY + 7, 3, 3);
        g.setColor(0);
        g.drawLine(cursorX + 4, cursorY + 3, cursorX + 10, cursorY + 3);
        g.drawLine(cursorX + 4, cursorY + 3, cursorX + 4, cursorY + 9);        
        g.drawLine(cursorX + 5, cursorY + 8, cursorX + 6, cursorY + 7);
        g.drawLine(cursorX + 7, cursorY + 8, cursorX + 9, cursorY + 10);
        g.drawLine(cursorX + 10, cursorY + 9, cursorX + 11, cursorY + 8);
        g.drawLine(cursorX + 10, cursorY + 7, cursorX + 8, cursorY + 5);
        g.drawLine(cursorX + 9, cursorY + 4, cursorX + 9, cursorY + 4);

        if(cursorHolding){
            g.setColor(0xffffff * (cursorFF ? 1 : 0));
            cursorX = sprite[cursorHoldingIX].x;
            cursorY = sprite[cursorHoldingIX].y;
            g.drawRect(cursorX - 1,cursorY - 1,BLOCK_WIDTH+1,BLOCK_HEIGHT+1);
        }
    }
    
    /**
     * Moves the elevator 1 px per tick along its axis unless it is paused, carries any column of
     * blocks resting on it, and reverses with a pause at obstacles.
     */
    public void checkElevator(){
        
        int i, y;
        boolean clearPath = true;
        
        if(elevatorPause > 0) elevatorPause--;
        
        if(elevator.xDir == 0){
            
            if(elevatorPause == 0) elevator.y += elevator.yDir;
            
            // Scans upward one cell at a time from just above the elevator, snapping each block
            // found onto the one below it. With elevator.y = 40, the first probe is at y 38, and a
            // block there is set to y 35, exactly one cell up. The scan stops at a wall cell
            // (clearPath false) or at the first empty probe (clearPath true).
            y = elevator.y - 2;
            
            for(;y > 0; y -= BLOCK_HEIGHT){
                clearPath = true;
                if(getMap(elevator.x + 3,y + 1) > 0){
                    clearPath = false;
                    break;
                }    
                
                for(i = 0; i < spritesInLevel; i++){
                    if(sprite[i].pixelWithin(elevator.x + 3,y)){
                        sprite[i].y = y - 3;
                        clearPath = false;
                        break;                        
                    }
                }
                
                if(clearPath) break;
            }
            
            // Moving down, the elevator reverses with a pause when the map cell below is non-zero,
            // and reverses without a pause when a block is below.
            if(elevator.yDir == 1){
                if(getMap(elevator.x,elevator.y + BLOCK_HEIGHT) > 0){
                    elevator.yDir = -1;
                    elevatorPause = ELEVATOR_PAUSE;
                }else{
                    for(i = 0; i < spritesInLevel; i++){
                        if(sprite[i].pixelWithin(elevator.x + 3, elevator.y + 5)){
                            elevator.yDir = -1;
                            break;
                        }
                    }
                }
            }else if(elevator.yDir == -1){
                // Moving up, the elevator reverses once the stack above it hits a wall.
                if(!clearPath){
                    elevator.yDir = 1;
                    elevatorPause = ELEVATOR_PAUSE;
                }
            }
        }else{
            
            if(elevatorPause == 0) elevator.x += elevator.xDir;
            
            y = elevator.y - 2;
            
            for(;y > 0; y -= BLOCK_HEIGHT){
                clearPath = true;
                if(getMap(elevator.x + 3,y + 1) > 0){
                    clearPath = false;
                    break;
                }
                
                for(i = 0; i < spritesInLevel; i++){
                    if(sprite[i].pixelWithin(elevator.x + 3,y)){
                        sprite[i].y = y - 3;
                        // A riding block is dragged to the elevator's x only when the cell beyond
                        // it, in the direction of travel, is empty in map and free of other
                        // sprites; otherwise it stays behind.
                        if((elevator.xDir == 1) && (getMap(sprite[i].x + 6,sprite[i].y) == 0) && noSprite(sprite[i].x + 6,sprite[i].y, sprite[i].ix)){
                            sprite[i].x = elevator.x;
                        }
                        if((elevator.xDir == -1) && (getMap(sprite[i].x - 1,sprite[i].y) == 0) && noSprite(sprite[i].x - 1,sprite[i].y, sprite[i].ix)){
                            sprite[i].x = elevator.x;
                        }
                        clearPath = false;
                        break;
                    }else if((elevator.xDir == -1) && sprite[i].pixelWithin(elevator.x - 1,elevator.y + 2)){
                        // blocked by a sprite on the left
                        elevator.xDir = 1;
                        elevatorPause = ELEVATOR_PAUSE;
                    }else if((elevator.xDir == 1) && sprite[i].pixelWithin(elevator.x + 6,elevator.y + 2)){
                        // blocked by a sprite on the right
                        elevator.xDir = -1;
                        elevatorPause = ELEVATOR_PAUSE;
                    }
                }
                
                if(clearPath) break;
            }
            
            // Non-zero map cells ahead (x + 6 to the right, x - 1 to the left) also reverse the
            // elevator with a pause.
            if(elevator.xDir == 1){
                if(getMap(elevator.x + BLOCK_WIDTH,elevator.y) > 0){
                    elevator.xDir = -1;
                    elevatorPause = ELEVATOR_PAUSE;
                }
            }else{
                if(getMap(elevator.x - 1,elevator.y) > 0){
                    elevator.xDir = 1;
                    elevatorPause = ELEVATOR_PAUSE;
                }                
            }
            
        }
    }
    
    /**
     * Marks frame-f blocks touching s, and recursively their neighbours, as dying (frame 8) and
     * counts them in linksFnd. A neighbour must be active, not falling, aligned to the grid and
     * have a different ix. Neighbours are found by probing one point in each adjacent cell: below
     * at y + 9, above at y - 4, right at x + 10 and left at x - 5. linksFnd is zeroed only when d
     * is 0, and the depth test lets the recursion reach blocks at most two steps from the start.
     */
    public void checkLink(Sprite s, int d, int f){
        
        if(d == 0) linksFnd = 0;
        if(++d > 2) return;
        
        for(int i = 0; i < spritesInLevel; i++){
            if(sprite[i].on && (sprite[i].frame == f) && !sprite[i].falling && (sprite[i].ix != s.ix) && ((sprite[i].x % BLOCK_WIDTH) == 0) && (sprite[i].y % BLOCK_HEIGHT == 0) &&
                    (sprite[i].pixelWithin(s.x + 3,s.y + 9) || sprite[i].pixelWithin(s.x + 3,s.y - 4) || sprite[i].pixelWithin(s.x + 10,s.y + 2) || sprite[i].pixelWithin(s.x - 5,s.y + 2))){
                // For three matching blocks A, B, C in a row, checked from A: B is found (linksFnd
                // 1), then from B, C is found (linksFnd 2). A no longer matches at that point,
                // because its frame is now 8.
                s.frame = 8;
                sprite[i].frame = 8;
                linksFnd++;
                checkLink(sprite[i],d,f);
            }
        }
    }
    
    /**
     * Returns true when no sprite slot below spritesInLevel, other than slot ignore, covers the
     * point (x, y).
     */
    private boolean noSprite(int x, int y, int ignore){

        for(int i = 0; i < spritesInLevel; i++){
            if((i != ignore) && sprite[i].pixelWithin(x,y)){
                return false;
            }
        }
        return true;
    }

    /**
     * Gravity for one block. It stays put on a wall cell (map 1) directly below, on another active
     * block, or on the elevator, and is snapped to sit exactly one cell above that support.
     * Otherwise it falls 2 px and is marked falling.
     */
    private void checkSprite(Sprite s){

        s.falling = false;
        if(map[s.x / BLOCK_WIDTH + ((s.y + BLOCK_HEIGHT)/BLOCK_HEIGHT)*(BLOCK_WIDTH+4)] == 1){
            // Falling 2 px from an aligned y overshoots by one: y goes 0, 2, 4, 6, and at 6 the
            // cell below (row 2) is a wall, so y steps back to 5.
            if(s.y % BLOCK_HEIGHT == 1) s.y--;
            return;
        }
        for(int i = 0; i < spritesInLevel; i++){
            if(sprite[i].on && (i != s.ix) && sprite[i].pixelWithin(s.x + 3,s.y + 5)){
                s.y = sprite[i].y - BLOCK_HEIGHT;
                return;
            }
        }

        if(elevator.on && elevator.pixelWithin(s.x + 3,s.y + 6)){
            s.y = elevator.y - BLOCK_HEIGHT;
            return;
        }

        // Marks the held block as unsupported, so cursorMoveBy refuses to move it.
        if(cursorHolding && (cursorHoldingIX == s.ix))
            cursorFalling = true;

        s.y += 2;
        s.falling = true;
    }    
    
    /**
     * During play the flags stay set until the loop consumes them, so a short tap between ticks
     * still registers; in all other states a release clears them.
     */
    public void keyReleased(int key){

        switch(gameState){
            case 2: break;
            default: keyFire = keyRight = keyLeft = keyDown = keyUp = false; break;
        }
    }
    
    /**
     * Turns game actions into flags for the loop; any other key code goes to keyLast for the
     * menus.
     */
    public void keyPressed(int key){
        
        switch(getGameAction(key)){
            case UP: keyUp = true; break;
            case DOWN: keyDown = true; break;
            case LEFT: keyLeft = true; break;
            case RIGHT: keyRight = true; break;
            case FIRE: keyFire = true; break;
            default: keyLast = key;
        }
    }
    
    /**
     * Thread that owns the game's timing and state changes; all per-state logic lives in run.
     */
    public static class GameLoop extends Thread
    {
       private final GameCanvas gameCanvas;
       
       //Creates a basic gameloop
       public GameLoop(GameCanvas gameCanvas)
       {
          this.gameCanvas = gameCanvas;
       }
       
       //Thread body: runs the state machine until gameState drops to 0
       public void run()
       {
          //Main Loop
          while(gameCanvas.gameState > 0)
          {
             // Records the tick's start so the sleep can pad the tick out to DELAY.
             gameCanvas.time = System.currentTimeMillis();
             
             //Update it
                if(gameCanvas.gameState == 1){
                    // New game: resets the score, sets two spare lives, the first level and zero
                    // time, draws the side panel, and enters play in the same tick.
                    if (gameCanvas.gameTicker++ == 0) {
                        gameCanvas.score = 0;
                        gameCanvas.lives = 2;
                        gameCanvas.level = START_LEVEL;
                        gameCanvas.timeLeft = 0;
                        gameCanvas.drawGameScreen();
                        gameCanvas.setGameState(2);
                    }
                }else if(gameCanvas.gameState == 2){
                    if (gameCanvas.gameTicker++ == 0) {
                        // The first tick of play builds the rack with full time. States 8 and 9
                        // return here by assigning gameState directly, so gameTicker is not zero
                        // and the rack is not rebuilt by this branch.
                        gameCanvas.drawRack(true);
                    }
                    if (gameCanvas.keyUp) {
                        gameCanvas.cursorMoveBy(0, -BLOCK_HEIGHT);
                    }
                    if (gameCanvas.keyDown) {
                        gameCanvas.cursorMoveBy(0, BLOCK_HEIGHT);
                    }
                    if (gameCanvas.keyLeft) {
                        gameCanvas.cursorMoveBy(-BLOCK_WIDTH, 0);
                    }
                    if (gameCanvas.keyRight) {
                        gameCanvas.cursorMoveBy(BLOCK_WIDTH, 0);
                    }
                    // Direction flags are cleared every tick even when the move was refused, so a
                    // press that cannot be carried out is dropped.
                    gameCanvas.keyUp = gameCanvas.keyDown = gameCanvas.keyLeft = gameCanvas.keyRight = false;
                    if (gameCanvas.keyFire) {
                        gameCanvas.cursorPick();
                    }
                    // Star opens the options banner; keyLast is cleared every tick after this
                    // check.
                    if (gameCanvas.keyLast == KEY_STAR) {
                        gameCanvas.setGameState(7);
                    }
                    gameCanvas.keyLast = -1;
                    gameCanvas.keyFire = false;
                    // Every 20 ticks one second is taken off, and reaching 0 enters state 3.
                    if (--gameCanvas.timerDelay == 0) {
                        gameCanvas.timeLeft--;
                        gameCanvas.drawTimeLeft();
                        gameCanvas.timerDelay = 20;
                        if (gameCanvas.timeLeft == 0) {
                            gameCanvas.setGameState(3);
                        }
                    }
                }else if(gameCanvas.gameState == 3){
                    // Time ran out: the blocks are cleared, banner 0 shows for 50 ticks and then
                    // slides away, and the game moves to state 4.
                    if (gameCanvas.gameTicker++ == 0) {
                        gameCanvas.cursorReset();
                        for (int i = 0; i < gameCanvas.spritesInLevel; i++) {
                            gameCanvas.sprite[i].reset();
                        }
                        gameCanvas.setBanner(0);
                    } else if (gameCanvas.gameTicker == 50) {
                        gameCanvas.clearBanner();
                    } else {
                        if (!gameCanvas.bannerOn) {
                            gameCanvas.setGameState(4);
                        }
                    }
                }else if(gameCanvas.gameState == 4){
                    if (gameCanvas.gameTicker++ == 0) {
                        gameCanvas.cursorReset();
                        gameCanvas.bufferG.setColor(0xffffff);                        
                        // Shows banner 2, 3 or 4 for 2, 1 or 0 spare lives.
                        gameCanvas.setBanner(gameCanvas.lives == 2 ? 2 : (gameCanvas.lives == 1 ? 3 : 4));
                    } else if((gameCanvas.lives == 0) && (gameCanvas.gameTicker < 50)) {
                        // With no lives left, a white band grows from the board's middle, 2 *
                        // gameTicker px tall, until tick 50.
                        gameCanvas.bufferG.fillRect(0,(gameCanvas.height / 2) - gameCanvas.gameTicker,BLOCK_WIDTH * 10, gameCanvas.gameTicker << 1);
                    } else if (gameCanvas.gameTicker == 50) {
                        gameCanvas.clearBanner();
                    } else {
                        if (!gameCanvas.bannerOn) {
                            // Once the banner is gone, a spare life is spent and the rack restarts
                            // with full time. With no lives left, the game moves to high-score
                            // entry instead, and lives ends at -1.
                            gameCanvas.setGameState(gameCanvas.lives-- == 0 ? 5 : 2);
                            
                        }
                    }
                }else if(gameCanvas.gameState == 5){
                    if (gameCanvas.gameTicker++ == 0) {
                        // Only a score above the fifth list entry gets banner 5 and name entry;
                        // otherwise the game goes straight to the title cycle.
                        if (gameCanvas.score > gameCanvas.scoreList.getScore(4)) {
                            gameCanvas.setBanner(5);
                        }else{
                            gameCanvas.setGameState(10);
                        }
                    } else {
                        if(gameCanvas.gameTicker == 50){
                            gameCanvas.clearBanner();
                            gameCanvas.showTitle(2);
                            
                            gameCanvas.cursorOn = true;
                            // cursorX and cursorY mark the letter being edited; the marker sits
                            // below the name row at y 14.
                            gameCanvas.cursorY = 17;                            
                            
                            for(int i = 0; i < 5; i++) gameCanvas.nameTxt[i] = 10;
                            gameCanvas.nameCurPos = 0;

                            gameCanvas.drawText(-1,28,"use up, down,\nleft and right to\nchange letters.\n\npress select\nwhen done!");
                            // "aaaaa" is 30 px wide, so centring puts it at width / 2 - 15 on even
                            // widths, the same x used below to redraw a single letter.
                            gameCanvas.drawText(-1,14,"aaaaa");

                            gameCanvas.clearKeys();
                            
                        }else if(gameCanvas.gameTicker > 50){

                            // Up and down step the letter index between 0 and 38, and left and
                            // right step the position between 0 and 4. Keys are cleared every
                            // tick, so each press steps once.
                            if(gameCanvas.keyUp && (gameCanvas.nameTxt[gameCanvas.nameCurPos] < 38))
                                gameCanvas.nameTxt[gameCanvas.nameCurPos]++;
                            if(gameCanvas.keyDown && (gameCanvas.nameTxt[gameCanvas.nameCurPos] > 0))
                                gameCanvas.nameTxt[gameCanvas.nameCurPos]--;
                            if(gameCanvas.keyLeft && (gameCanvas.nameCurPos > 0))
                                gameCanvas.nameCurPos--;
                            if(gameCanvas.keyRight && (gameCanvas.nameCurPos < 4))
                                gameCanvas.nameCurPos++;

                            if(gameCanvas.keyFire){
                                String n = "";
                                for(int i = 0; i < 5; i++)
                                    n += validChars.charAt(gameCanvas.nameTxt[i]);

                                gameCanvas.scoreList.setNewScore(gameCanvas.score,n);                                
                                gameCanvas.setGameState(11);
                                gameCanvas.cursorReset();
                            }
                            // Redraws the current letter at its slot and moves the marker under
                            // it.
                            gameCanvas.drawChar(gameCanvas.width / 2 - 15 + (gameCanvas.nameCurPos * BLOCK_WIDTH),14,gameCanvas.nameTxt[gameCanvas.nameCurPos]);
                            gameCanvas.cursorX = gameCanvas.width / 2 - 15 + (gameCanvas.nameCurPos * BLOCK_WIDTH);
                            gameCanvas.clearKeys();
                        }
                    }
                }else if(gameCanvas.gameState == 6){
                    if (gameCanvas.gameTicker++ == 0) {
                        gameCanvas.cursorReset();
                        
                        // Rack cleared: banner 1 shows. From tick 11 until the banner is gone, the
                        // remaining time drains 3 seconds per tick at 15 points each.
                        gameCanvas.setBanner(1);
                    } else if (gameCanvas.gameTicker == 50) {
                        gameCanvas.clearBanner();
                    } else {
                        if (!gameCanvas.bannerOn) {
                            gameCanvas.level++;
                            // After the last rack, the game moves to state 14.
                            if(gameCanvas.level < gameCanvas.blokDown.rack.length){
                                gameCanvas.setGameState(2);
                            }else{
                                gameCanvas.setGameState(14);
                            }
                            
                        } else if ((gameCanvas.gameTicker > 10) && gameCanvas.timeLeft > 0) {
                            // With 7 seconds left the drain takes 3, 3, then 1, earning 45 points.
                            gameCanvas.timeLeft -= (gameCanvas.timeLeft >= 3 ? 3 : gameCanvas.timeLeft);
                            gameCanvas.score += 15;
                            gameCanvas.drawTimeLeft();
                            gameCanvas.drawScore();
                        }
                    }
                }else if(gameCanvas.gameState == 7){
                    if (gameCanvas.gameTicker++ == 0) {
                        // Options banner: key 1 goes to state 8, key 7 to state 9, and key 9 to
                        // the title cycle.
                        gameCanvas.setBanner(6);
                    }
                    if (gameCanvas.keyLast == KEY_NUM1) {
                        gameCanvas.setGameState(8);
                    }
                    if (gameCanvas.keyLast == KEY_NUM7) {
                        gameCanvas.setGameState(9);
                    }
                    if (gameCanvas.keyLast == KEY_NUM9) {
                        gameCanvas.clearBanner();
                        gameCanvas.setGameState(10);
                    }
                }else if(gameCanvas.gameState == 8){
                    if (gameCanvas.gameTicker++ == 0) {
                        gameCanvas.clearBanner();
                    }
                    if (!gameCanvas.bannerOn) {
                        // Assigning gameState directly keeps gameTicker above 0, so play continues
                        // on the same board with the same time.
                        gameCanvas.gameState = 2;
                    }
                }else if(gameCanvas.gameState == 9){
                    if (gameCanvas.gameTicker++ == 0) {
                        gameCanvas.clearBanner();
                    }
                    if (!gameCanvas.bannerOn) {
                        // Rebuilds the rack but keeps the remaining time.
                        gameCanvas.drawRack(false);
                        gameCanvas.gameState = 2;
                    }
                }else if(gameCanvas.gameState == 10){
                    if(gameCanvas.gameTicker++ == 0){
                        // Title animation: cursorX is the 8-px column being revealed, and cursorY
                        // is the drop position, starting 45 px above the screen.
                        gameCanvas.cursorReset();
                        gameCanvas.clearBuffer();
                        gameCanvas.cursorY = -45;
                        gameCanvas.cursorX = (gameCanvas.width - 74) / 2;
                    }else if((gameCanvas.gameTicker < 100) && (gameCanvas.cursorX < (gameCanvas.width - 74) / 2 + 74)){
                        // Each tick erases the column's previous 8-px step and redraws the title
                        // image, clipped to that column, 8 px lower. Once it passes the resting y,
                        // the next column starts again from the top. This continues until 74 px of
                        // columns are done or tick 100 is reached.
                        gameCanvas.bufferG.setClip(gameCanvas.cursorX,0,8,gameCanvas.height + 1);
                        gameCanvas.bufferG.setColor(0xffffff);
                        gameCanvas.bufferG.fillRect(gameCanvas.cursorX, gameCanvas.cursorY - 8, 8, 8);
                        gameCanvas.bufferDG.drawImage(gameCanvas.titleImg,(gameCanvas.width - 74) / 2,gameCanvas.cursorY,Graphics.LEFT|Graphics.TOP, 0);
                        gameCanvas.cursorY+=8;
                        if(gameCanvas.cursorY > (gameCanvas.height - 45) / 2 + 4){
                            gameCanvas.cursorY = -45;
                            gameCanvas.cursorX+=8;
                        }
                    }else if(gameCanvas.gameTicker == 100 + 20){
                        gameCanvas.showTitle(0);
                        int i;
                        for(i = 0; i < 5; i++){
                            // cursorX briefly holds the score. The padding below gives five
                            // digits, so 420 shows as 00420.
                            gameCanvas.cursorX = gameCanvas.scoreList.getScore(i);
                            gameCanvas.drawText(gameCanvas.width / 2 - 35, 15 + (i << 3),gameCanvas.scoreList.getName(i));
                            gameCanvas.drawText(gameCanvas.width / 2 + 5, 15 + (i << 3),
                                    (gameCanvas.cursorX > 9999 ? "":"0")
                                    + (gameCanvas.cursorX > 999 ? "":"0")
                                    + (gameCanvas.cursorX > 99 ? "":"0")
                                    + (gameCanvas.cursorX > 9 ? "":"0")
                                    + gameCanvas.cursorX);
                        }
                    }else if(gameCanvas.gameTicker == 100 + 100){
                        gameCanvas.showTitle(1);
                        gameCanvas.drawText(-1,15,"drag blocks about\nlevels to make 2\nor more of a\nsingle type touch\nto clear them.\nclear all blocks\nwithin time limit!");
                    }else if(gameCanvas.gameTicker == 100 + 220){
                        gameCanvas.showTitle(1);
                        gameCanvas.drawText(-1,15,"you can only\ndrag blocks left\nor right. to grab\na block, move the\ncursor to block\nand hit 5.\npress 5 again\nto release block.");
                    }else if(gameCanvas.gameTicker == 100 + 340){
                        gameCanvas.showTitle(1);
                        gameCanvas.drawText(-1,15,"press the star\nkey for options\nat any time!\nyou may need to\nuse this to retry\na level if you\nscrew up during\na game!");
                    }else if(gameCanvas.gameTicker == 100 + 460){
                        gameCanvas.showTitle(1);
                        gameCanvas.drawText(-1,25,"press 5\nto start game\n\nor star key\nto exit!");
                    }else if(gameCanvas.gameTicker == 100 + 520){
                        // After 620 ticks, about 31 s at 20 ticks per second, the cycle restarts
                        // with the title animation.
                        gameCanvas.gameTicker = 0;
                    }
                    // Fire starts a game and star opens the exit question at any point in the
                    // cycle.
                    if(gameCanvas.keyFire){
                        gameCanvas.setGameState(1);
                    }
                    if(gameCanvas.keyLast == KEY_STAR){
                        gameCanvas.setGameState(13);
                    }
                }else if(gameCanvas.gameState == 11){
                    if(gameCanvas.gameTicker++ == 0){
                        gameCanvas.showTitle(3);
                        gameCanvas.drawText(-1,12,"would you like to\nsynchronise your\nhigh scores with\nother players on\nthe internet?");
                        gameCanvas.drawText(20,50,"yes");
                        gameCanvas.drawText(gameCanvas.width - 32,50, "no");
                        
                        gameCanvas.cursorOn = true;
                        // The cursor starts on "no". Left puts it at x 35 by "yes", and fire
                        // chooses state 12 only at that x.
                        gameCanvas.cursorX = gameCanvas.width - 23;
                        gameCanvas.cursorY = 50;
                        
                        gameCanvas.clearKeys();
                    }else{
                        if(gameCanvas.keyLeft){
                            gameCanvas.cursorX = 35;
                        }else if(gameCanvas.keyRight){
                            gameCanvas.cursorX = gameCanvas.width - 23;
                        }else if(gameCanvas.keyFire){
                            if(gameCanvas.cursorX == 35) gameCanvas.setGameState(12);
                            else gameCanvas.setGameState(10);
                        }
                        gameCanvas.clearKeys();
                    }
                }else if(gameCanvas.gameState == 12){
                    if(gameCanvas.gameTicker++ == 0){
                        gameCanvas.showTitle(3);
                        gameCanvas.drawText(-1,20,"please wait a\nmoment while i\ntransfer scores...");
                    }else{
                        // Sync starts on tick 10, after the wait text has been shown; from tick
                        // 101 the static ScoreList.syncDone flag is polled.
                        if(gameCanvas.gameTicker == 10) gameCanvas.scoreList.sync();
                        else if(gameCanvas.gameTicker > 100){
                            if(ScoreList.syncDone) gameCanvas.setGameState(10);
                        }
                    }
                }else if(gameCanvas.gameState == 13){
                    if(gameCanvas.gameTicker++ == 0){
                        gameCanvas.clearKeys();
                        // Exit banner: key 1 returns to the title cycle, and key 3 calls
                        // blokDown.exit.
                        gameCanvas.setBanner(7);
                    }
                    if(gameCanvas.keyLast == KEY_NUM1){
                        gameCanvas.clearBanner();
                        gameCanvas.setGameState(10);
                    }
                    if(gameCanvas.keyLast == KEY_NUM3){
                        gameCanvas.blokDown.exit();
                    }
                }else if(gameCanvas.gameState == 14){
                    if(gameCanvas.gameTicker++ == 0){
                        // Keys are cleared so a pending fire flag does not skip the message; fire
                        // then leads to the high-score check.
                        gameCanvas.clearKeys();
                        gameCanvas.clearBuffer();
                        gameCanvas.drawText(-1,0,"wow, you did it!\n\nthere are no more\nlevels!! you have\nbeaten me!\namazing!!!\n\npress select to\ncontinue...");
                    }
                    if(gameCanvas.keyFire) gameCanvas.setGameState(5);
                }
                
                
             //Draw gameCanvas    
             gameCanvas.repaint();
             // serviceRepaints waits for paint, so the play step done in paint falls inside this
             // tick's timing.
             gameCanvas.serviceRepaints();
             
             //Get the end time
             gameCanvas.time = System.currentTimeMillis() - gameCanvas.time;
             
             //See if I need to wait at all...
             try
             {
               if(gameCanvas.time < DELAY)
               {
                  // A tick that took 12 ms sleeps 38 ms; a tick longer than DELAY runs the next
                  // one at once. Exceptions from sleep are ignored.
                  Thread.sleep(DELAY - gameCanvas.time);
               }
             }
             catch(Exception thisEx)
             {
             }
          }

          // Once the state drops to 0 or below, the loop ends and blokDown.exit is called.
          gameCanvas.blokDown.exit();
        }
    }    
}
