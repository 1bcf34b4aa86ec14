/*
 * Manages a pool of actor objects that stand in for per-slot level records: each update, records
 * whose rectangle meets the camera view, or whose state word has bit 4 set, are given a pool
 * actor, and the others give theirs back. Pool entries 0 to 31 are linked by nextIndex and
 * prevIndex into two doubly linked lists, the active list from activeHead and the free list from
 * freeHead, while actorLinks maps each data slot to its pool index or -1. The flat actorData array
 * holds every slot's record at dataOffsets[i]: word 2 is the state and words 10 to 13 are the
 * rectangle. createActors must run before resetLevel, and resetLevel needs actorData, dataOffsets,
 * actorLinks, actorMasks and slotCount already loaded. The camera, level teardown with animation
 * release, snapshots of actorData, tile data reading, weapon cycling and the health bar use the
 * same static state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ActorManager {
   /**
    * Pool entry 0 when altMode is off; drawHealthBar and resetLevel use it as the focus actor.
    */
   public static Hero player;
   public static AltPlayerActor altPlayer;
   /**
    * Chooses which actor classes createActors fills the pool with and which of player or altPlayer
    * the other methods use.
    */
   public static boolean altMode;
   /**
    * Data slot that resetLevel activates first with keep set; because the free list then starts at
    * entry 0, that slot gets the hero in pool entry 0.
    */
   public static int focusIndex = 0;
   public static byte role = 0;
   public static byte weapon;
   public static byte lives = 99;
   /**
    * A value of 1 marks a weapon slot that cycleSlot may select; the array length sets the wrap
    * point.
    */
   public static byte[] slotFlags = {1, 1, 1, 1};
   public static Animation[] animations;
   public static Sprite[] spriteSlots = new Sprite[50];
   public static boolean warningOn;
   public static int warningTicks;
   public static boolean opening;
   public static byte openingTicks;
   public static byte typeFlags[];
   public static int slotCount;
   /**
    * Flat store of every slot's record; a slot's fields are read at dataOffsets[i] plus a word
    * offset, e.g. +2 for state and +10..+13 for the rectangle.
    */
   public static short actorData[];
   public static short dataOffsets[];
   public static byte typeAnimations[];
   public static byte typeDrawOrders[];
   /**
    * For each data slot, the pool index of its live actor, or -1 when it has none.
    */
   public static short actorLinks[];
   /**
    * Tile bit mask of each slot's rectangle, computed once in resetLevel and tested against the
    * view mask before the exact overlap test.
    */
   public static long actorMasks[];
   /**
    * Links among pool entries 0 to 31; a node is on either the active or the free list, and -1
    * ends a list.
    */
   public static int nextIndex[];
   public static int prevIndex[];
   public static int activeHead;
   public static int freeHead;
   /**
    * Per-frame chain built by drawActors in ascending drawOrder; it is valid only for nodes sorted
    * in that frame.
    */
   public static int sortNext[];
   /**
    * Holds the next node while updateActors walks the active list, so an actor that moves itself
    * to the free list during its update does not send the walk into the free list.
    */
   public static int sortCursor;
   /**
    * Only the first 32 entries can be activated, since the link arrays have 32 entries.
    */
   public static int MAX_ACTORS = 36;
   public static Actor actors[];
   public static Random random = new Random();
   public static boolean firstFrame = true;
   public static boolean needsRedraw = true;
   /**
    * Point the camera centres on; the camera's top-left is this point minus (120, 160), half of
    * the 240 by 320 view.
    */
   public static int viewTargetX;
   public static int viewTargetY;
   public static int cameraX;
   public static int cameraY;
   /**
    * Camera rectangle as x0, y0, x1, y1, rewritten at the end of each updateCamera call.
    */
   public static short viewBounds[];
   /**
    * Extra x offset added to the view target when the camera snaps in alt mode.
    */
   public static int altOffset;
   public static int activeActorCount;
   public static int activeMapId;
   /**
    * When both this and activeMapId are 0 or more, updateActors skips postUpdate for actors whose
    * priority is 0 or more.
    */
   public static int pendingMapId;
   public static int tileSetCount;
   public static short tileIds[];
   public static byte tileGroupCounts[];
   public static short tileGroups[][];
   public static byte tileData[][][];
   /**
    * Both snapshot buffers hold 4000 words, so actorData must be no longer than that for the
    * copies to fit.
    */
   public static short savedSnapshot[];
   public static short restoreSnapshotData[];
   public static int stageResults[];
   public static int WARP_TILE_X;
   public static int WARP_TILE_Y;
   /**
    * Stage length per level index, turned into stageResults[2] by multiplying by 15.
    */
   public static int stageDurations[];
   // Where the results lines are drawn inside the results window.
   public static int startX = 45;
   public static int startY = 90;
   public static int touchArea[] = new int[4];

    static {
        // Runs once at class load, before the arrays below are created.
        TileMap.load( );
        nextIndex = new int[32];
        prevIndex = new int[32];
        sortNext = new int[32];
        viewTargetX = 120;
        viewTargetY = 160;
        viewBounds = new short[4];
        altOffset = 1;
        savedSnapshot = new short[4000];
        restoreSnapshotData = new short[4000];
        stageResults = new int[6];
        WARP_TILE_X = 40;
        WARP_TILE_Y = 80;
        stageDurations = new int[] {180, 240, 240, 240, 240, 240, 120};
    }

    public ActorManager(GameCanvas canvas) {
    }
   
    /**
     * Pool entry 0 is always the player actor for the current mode and entries 1 onward are
     * generic actors of the matching kind, so the pool must be rebuilt whenever altMode changes.
     */
    public static void createActors( ) {
        if(!altMode) {
            actors = new Actor[MAX_ACTORS];
            for(int i = 1; i < actors.length; i++) {
                actors[i] = new Entity( );
            }

            actors[0] = player = new Hero( );
        }
        else {
            actors = new EffectActor[MAX_ACTORS];
            for(int i = 1; i < actors.length; i++) {
                actors[i] = new EffectActor( );
            }

            actors[0] = altPlayer = new AltPlayerActor( );
        }
    }
   
    /**
     * The order matters: the lists are emptied and every slot unlinked and given a tile mask
     * first, then the focus slot is activated, the player is set up and the camera snapped to it,
     * and finally updateActors activates whatever lies in the new view.
     */
    public static void resetLevel( ) {
        needsRedraw = true;
        GameCanvas.showVignette = false;
        GameCanvas.message = null;
        GameCanvas.textCursor = 0;
        GameCanvas.bonusTimer = 0;
        GameCanvas.bonusCount = 0;
        AltPlayerActor.leaving = false;
        initStageResults(GameCanvas.levelIndex);
        GameCanvas.shaking = false;
        resetActiveList( );
        for(int i = 0; i < slotCount; i++) {
            actorLinks[i] = -1;
            getActorRect(i, Actor.scratchRect);
            actorMasks[i] = computeTileMask(Actor.scratchRect);
        }
        activateActor(focusIndex, true);
        if(!altMode) {
            player.init( );
            setViewTarget(player.posX >> 8, player.posY >> 8);
            // Passing false snaps the camera straight to the clamped target instead of easing
            // toward it.
            updateCamera(false);
        } else {
            altPlayer.init( );
            setViewTarget(altPlayer.posX >> 8, altPlayer.posY >> 8);
            updateCamera(false);
            altPlayer.settle( );
        }
        if(TileMap.scrollEnabled) {
            TileMap.scrollTo(cameraX, cameraY, true);
        }
        updateActors( );
        System.gc( );
    }

    /**
     * Starts a stage from its freshly loaded data (the stage clock starts now) and begins the
     * opening: the loading windows close over the level while the hero holds fire.
     */
    public static void beginStage(int mode) {
        restoreSnapshot(mode);
        AltPlayerActor.fading = false;
        openingTicks = 16;
        opening = true;
    }

    /**
     * With releaseAll set, every animation except those of types 0, 1 and 41 is dropped;
     * otherwise, when per-map bit masks are loaded, only those the previous level used and the
     * current one does not are released.
     */
    public static void clearLevel(boolean releaseAll) {
        actorData = null;
        dataOffsets = null;
        actorLinks = null;
        actorMasks = null;
        TileMap.reset();
        if(releaseAll) {
            for (int i = 0; i < GameCanvas.animCount; i++) {
                // Releases every loaded animation except those of types 0, 1 and 41.
                if (animations[i] != null && i != typeAnimations[1] && i != typeAnimations[0]) {
                    if (i == typeAnimations[41])
                        continue;
                    animations[i].release();
                    animations[i] = null;
                }
            }
        } else
        if(GameCanvas.bitMasks != null) {
            unloadChangedAnimations(GameCanvas.levelIndex, GameCanvas.savedLevel);

        }
        tileIds = null;
        tileGroupCounts = null;
        tileGroups = null;
        tileData = null;
        // With both ids at -1, updateActors runs postUpdate for every actor and lets the camera
        // follow its target again.
        activeMapId = pendingMapId = -1;
        GameCanvas.message = null;
        GameCanvas.textCursor = 0;
        GameCanvas.shaking = false;
        GameCanvas.showVignette = false;
        Animation.activeIndex = -1;
        System.gc();
    }

    // Releases the animations used by the old map but not by the new one.
    private static void unloadChangedAnimations(int newMap, int oldMap) {
        // bitMasks keeps two longs per map, the first for animations 0 to 63 and the second for 64
        // onward, with animation i at bit 63 minus i; an old map of -1 counts as using nothing.
        long oldLow = oldMap == -1 ? 0L : GameCanvas.bitMasks[oldMap << 1];
        long oldHigh = oldMap == -1 ? 0L : GameCanvas.bitMasks[(oldMap << 1) + 1];
        long lowDiff = oldLow ^ GameCanvas.bitMasks[newMap << 1];
        long highDiff = oldHigh ^ GameCanvas.bitMasks[(newMap << 1) + 1];
        // (old XOR new) AND old equals old AND NOT new, so a bit survives only when the old map
        // used the animation and the new one does not.
        long changedLow = lowDiff & oldLow;
        long changedHigh = highDiff & oldHigh;

        // In alt mode with role 1, the animation at typeAnimations[23] is kept and the one at
        // typeAnimations[24] is released in its place.
        if (role == 1 && altMode && (changedLow & 1L << 63 - typeAnimations[23]) != 0L) {
            changedLow = changedLow & ~(1L << 63 - typeAnimations[23]) | 1L << 63 - typeAnimations[24];
        }
        for (int i = 0; i < GameCanvas.animCount; i++) {
            long mask = i < 64 ? changedLow : changedHigh;
            // The animations of types 0, 1 and 41 are never released here.
            if ((mask & 1L << 63 - (i < 64 ? i : i - 64)) != 0
                    && i != typeAnimations[1] && i != typeAnimations[0]
                    && i != typeAnimations[41]) {
                animations[i].release();
                animations[i] = null;
                System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
            }
        }
    }
   
    /**
     * Data slots are scanned from the last to the first; the cheap tile mask test runs before the
     * exact rectangle test, and bit 4 of the state word keeps a slot live whatever the view.
     */
    public static void updateActors( ) {
        long viewMask = computeTileMask(viewBounds);

        for(int i = slotCount - 1; i >= 0; i--) {

            boolean shouldActivate = ((actorData[2 + dataOffsets[i]] & 4) == 4 || ((actorMasks[i] & viewMask) != 0 && rectsOverlap(viewBounds, getActorRect(i, Actor.scratchRect))));
            int currState = actorData[2 + dataOffsets[i]];
            short linkIndex = actorLinks[i];

            if(shouldActivate) {
                if(linkIndex < 0) {
                    Actor actor;
                    if((actor = activateActor(i, false)) != null) {
                        try {
                            actor.init();
                        } catch(Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            } else {
                Actor actor1;
                if(linkIndex >= 0 && (actor1 = deactivateActor(linkIndex)) != null)
                    actor1.release();
                // When a slot with state bits 0x10 and 0x02 leaves the view, bit 0x02 is cleared
                // in its stored state word, e.g. 0x12 becomes 0x10.
                if((currState & 0x12) == 0x12)
                    setAttribute(i, (short) (0x4000 | 2), currState &= 0xfffffffd);
            }
        }

        // During a map change every actor still gets preUpdate, but only actors with negative
        // priority also get postUpdate.
        boolean transitioning = pendingMapId >= 0 && activeMapId >= 0;
        for (int node = activeHead; node >= 0; node = sortCursor) {
            sortCursor = nextIndex[node];
            Actor actor = actors[node];
            actor.preUpdate();
            if (!transitioning || actor.priority < 0)
                actor.postUpdate();
        }
        Audio.update();
        // The camera follows its target only while no map id is active; the first scroll after a
        // load is made with the flag set to true.
        if(activeMapId < 0)
            updateCamera(true);
        TileMap.scrollTo(cameraX, cameraY, firstFrame);
        firstFrame = false;
    }

    public final void render(Graphics graphics) {
        TileMap.drawBackground(GameCanvas.graphics, cameraX, cameraY);
        Audio.drawIcons(graphics);
        drawActors(graphics);
        Audio.drawHud(graphics);
    }

    // Sorts the visible actors by draw order into a linked list and draws them.
    private static void drawActors(Graphics graphics) {
        // Head of the draw chain for this frame, -1 while it is empty.
        int upperDraw = -1;

        for (int u = activeHead; u >= 0; u = nextIndex[u]) {
            int layer = actors[u].drawOrder;
            // Insertion sort: the walk passes nodes with smaller drawOrder, so the chain ascends
            // and higher orders are drawn later, on top; a node is placed ahead of earlier nodes
            // with the same order.
            if (layer >= 0 && actors[u].testFlag(0x80000008)) {
                int prev = -1;
                int j;
                for (j = upperDraw; j >= 0
                        && actors[j].drawOrder < layer; j = sortNext[j])
                    prev = j;

                if (prev >= 0)
                    sortNext[prev] = u;
                else
                    upperDraw = u;
                sortNext[u] = j;
            }
        }

        for (sortCursor = upperDraw; sortCursor >= 0; sortCursor = sortNext[sortCursor])
            actors[sortCursor].draw(graphics);

    }
   
    /**
     * The target is turned into a top-left corner and clamped to 0 through map size minus 241 (or
     * 321 for y); e.g. target x 100 gives -20, which becomes 0.
     */
    private static void updateCamera(boolean useTarget) {
        int nextX;
        if((nextX = viewTargetX - 120) < 0)
            nextX = 0;
        if(nextX >= TileMap.mapWidth - 240)
            nextX = TileMap.mapWidth - 240 - 1;
        int nextY;
        if((nextY = viewTargetY - 160) < 0)
            nextY = 0;
        if(nextY >= TileMap.mapHeight - 320)
            nextY = TileMap.mapHeight - 320 - 1;

        if(!altMode) {
            // Easing: the longer axis is capped at 20 pixels and the other is scaled by an 8.8
            // fixed-point slope, then half the step is applied; delta (100, 50) gives slope 128,
            // step (20, 10), move (10, 5). Equal axes are not capped, so (100, 100) moves (50,
            // 50).
            if(useTarget) {
                int deltaX = nextX - cameraX;
                int deltaY = nextY - cameraY;
                int absX = deltaX >= 0 ? deltaX : -deltaX;
                int absY = deltaY >= 0 ? deltaY : -deltaY;
                if(absX > absY) {
                    if(absX > 20) {
                        int slope = (deltaY << 8) / deltaX;
                        deltaX = deltaX > 0 ? 20 : -20;
                        deltaY = deltaX * slope >> 8;
                    }
                } else if(absX < absY && absY > 20) {
                    int slope = (deltaX << 8) / deltaY;
                    deltaY = deltaY > 0 ? 20 : -20;
                    deltaX = deltaY * slope >> 8;
                }

                cameraX += deltaX / 2;
                cameraY += deltaY / 2;
            } else {

                // Snapping also re-centres the target on the clamped camera, so the target never
                // lies outside the clamp.
                cameraX = nextX;
                cameraY = nextY;
                viewTargetX = nextX + 120;
                viewTargetY = nextY + 160;
            }
        } else {
            cameraX = nextX;
            cameraY = nextY;
            viewTargetX = nextX + 120 + altOffset;
            viewTargetY = nextY + 160;
        }

        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + 240);
        viewBounds[3] = (short) (cameraY + 320);
    }

    public static void setViewTarget(int x, int y) {
        viewTargetX = x;
        viewTargetY = y;
    }
  
    /**
     * Writes only when bit 0x4000 is set; the low byte gives the word offset inside slot i's
     * record.
     */
    private static void setAttribute(int i, short attributeFlags, int value) {
        if((attributeFlags & 0x4000) == 0x4000)
            actorData[(attributeFlags & 0xff) + dataOffsets[i]] = (short) value;
    }

    /**
     * All 32 entries become the free list in order 0 to 31 and the active list is emptied; actors
     * that were live are not released here.
     */
    private static void resetActiveList( ) {
      activeActorCount = 0;
      for(int i = 0; i < 32; i++) {
          nextIndex[i] = i + 1;
          prevIndex[i] = i - 1;
       }

      prevIndex[0] = -1;
      nextIndex[31] = -1;
      activeHead = -1;
      freeHead = 0;
    }
   
    /**
     * The free list head is popped only if that actor accepts activate; on success the node goes
     * to the front of the active list. A negative originalIndex activates an actor that has no
     * data slot, and null comes back when the free list is empty or activate refuses.
     */
    public static Actor activateActor(int originalIndex, boolean keep) {
        short availableSlot;
    
        Debug.check(freeHead >= 0, "actor shells \u4e0d\u591f\u7528\u4e86!");
        Debug.check(originalIndex < 0 || actorLinks[originalIndex] < 0, "actor #" + originalIndex + " has been already activated.");
        if((availableSlot = (short) freeHead) < 0)
            return null;
        if(actors[availableSlot].activate(availableSlot, originalIndex, keep)) {
            if(originalIndex >= 0)
                actorLinks[originalIndex] = availableSlot;
            freeHead = nextIndex[availableSlot];
            if(freeHead >= 0)
                prevIndex[freeHead] = -1;
            nextIndex[availableSlot] = activeHead;
            if(activeHead >= 0)
                prevIndex[activeHead] = availableSlot;
            activeHead = availableSlot;
            activeActorCount++;
            return actors[availableSlot];
        } else {
            return null;
        }
    }
   
    /**
     * Unlinks the entry from the active list, clears its data slot link and pushes it onto the
     * free list head; if canDeactivate refuses, the lists stay as they were and null is returned.
     * The caller is left to release the actor.
     */
    public static Actor deactivateActor(int slot) {
        int originalIndex = actors[slot].linkedIndex;
        if(actors[slot].canDeactivate()) {
            if(originalIndex >= 0)
                actorLinks[originalIndex] = -1;
            if(prevIndex[slot] >= 0)
                nextIndex[prevIndex[slot]] = nextIndex[slot];
            else
                activeHead = nextIndex[slot];
            if(nextIndex[slot] >= 0)
                prevIndex[nextIndex[slot]] = prevIndex[slot];
            prevIndex[slot] = -1;
            nextIndex[slot] = freeHead;
            if(freeHead >= 0)
                prevIndex[freeHead] = slot;
            freeHead = slot;
            activeActorCount--;
            if(Debug.enabled)
                Debug.log(" -- _active_actors_count " + activeActorCount);
            return actors[slot];
        } else {
            return null;
        }
    }
   
    /**
     * A newly activated actor is initialised before it is returned, and an actor that was already
     * live is returned as it is.
     */
    public static Actor getOrActivateActor(int originalIndex, boolean keep) {
        if(actorLinks[originalIndex] < 0) {
            Actor actor;
            if((actor = activateActor(originalIndex, keep)) == null) {
                return null;
            } else {
                actor.init();
                return actors[actorLinks[originalIndex]];
            }
        } else {
            return actors[actorLinks[originalIndex]];
        }
    }
   
    /**
     * Copies words 10 to 13 of slot i's record (x0, y0, x1, y1) into rect and returns rect.
     */
    public static short[] getActorRect(int i, short rect[]) {
        System.arraycopy(actorData, dataOffsets[i] + 10, rect, 0, 4);
        return rect;
    }
    
    // Builds a bit mask of the 256-pixel tiles covered by the rectangle, one row of bits per tile row.
    public static long computeTileMask(short rect[]) {
        long mask = 0L;
        // Tiles are 256 pixels; bit index is row*(columns)+column, so the map must fit in 64 tiles
        // for every bit to be distinct.
        int lastX = (TileMap.mapWidth - 1) >> 8;
        int lastY = (TileMap.mapHeight - 1) >> 8;

        int endX;
        if((endX = rect[2] >> 8) > lastX)
            endX = lastX;

        int endY;
        if((endY = rect[3] >> 8) > lastY)
            endY = lastY;

        int startY;
        if((startY = rect[1] >> 8) < 0)
           startY = 0;
        int startX;
        if((startX = rect[0] >> 8) < 0)
            startX = 0;
    
        int wi = lastX + 1;
        long currBit = 1L << startY * wi;
        for (int currY = startY; currY <= endY; currY++) {
            for(int x = startX; x <= endX; x++) {
                mask |= currBit << x;
            }
            currBit <<= wi;
        }
        return mask;
    }

   /**
    * Octagonal estimate of the distance sqrt(i*i + j*j), equal to max + min * 3/8 with integer
    * shifts; (100, 100) gives 200 - 50 - 25 + 12 = 137 against a true 141.
    */
   public static int approxDistance(int i, int j) {
      int x = i >= 0 ? i : -i;
      int y = j >= 0 ? j : -j;
      int min = x > y ? y : x;
      return x + y - (min >> 1) - (min >> 2) + (min >> 3);
   }
   
    /**
     * Edges that only touch do not overlap, and a rectangle with zero width never overlaps
     * anything.
     */
    public static boolean rectsOverlap(short rect1[], short rect2[]) {
        if(rect1[0] == rect1[2] || rect2[0] == rect2[2] || rect1[0] >= rect2[2] || rect1[2] <= rect2[0] || rect1[1] >= rect2[3] || rect1[3] <= rect2[1])
            return false;
        else
            return true;
    }
   
    public static void translateRect(short rect[], int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }
   
    /**
     * Both ends are inclusive; randomRange(2, 5) takes a value mod 4 and adds 2, giving 2 to 5.
     */
    public static int randomRange(int minVal, int maxVal) {
        return Math.abs(random.nextInt( )) % (maxVal - minVal + 1) + minVal;
    }
   
    public static void drawHealthBar(Graphics graphics) {
      Actor actorFocus;
      if(!altMode)
         actorFocus = player;
      else
         actorFocus = altPlayer;
      graphics.setColor(0x990000);
      graphics.fillRoundRect(5, 5, 80, 10, 3, 3);
      graphics.setColor(0x440000);
      graphics.fillRoundRect(8, 7, 74, 6, 3, 3);
      graphics.setColor(0x008800);
      // A health of 50 fills the 74-pixel inner bar; e.g. 25 gives a width of 37.
      graphics.fillRoundRect(8, 7, actorFocus.health * 74 / 50, 6, 3, 3);
    }
    
   /**
    * Layout: a byte set count, then per set a short id and a byte group count, then per group a
    * short id, a byte tile count and 9 bytes per tile. The counts are signed bytes, so each must
    * stay within 0 to 127.
    */
   public static void readTileData(DataInputStream dis) throws IOException {
      tileSetCount = dis.readByte();
      tileIds = new short[tileSetCount];
      tileGroupCounts = new byte[tileSetCount];
      tileGroups = new short[tileSetCount][];
      tileData = new byte[tileSetCount][][];
      
      for(int i = 0; i < tileSetCount; i++) {
         tileIds[i] = dis.readShort();
         byte len = dis.readByte();
         tileGroupCounts[i] = len;
         tileGroups[i] = new short[len];
         tileData[i] = new byte[len][];
         
         for(int j = 0; j < len; j++) {
            tileGroups[i][j] = dis.readShort();
            byte tileCount = dis.readByte();
            tileData[i][j] = new byte[tileCount * 9];
            dis.readFully(tileData[i][j]);  
         }
      }
   }
   
    private static void initStageResults(int levelIdx) {
        // e.g. level 0 gives 180 * 15 = 2700; entries 1 and 4 are zeroed for the new stage.
        stageResults[2] = stageDurations[levelIdx] * 15;
        stageResults[4] = 0;
        stageResults[1] = 0;
    }

    /**
     * Each live actor first writes its flags word, masked with 0x300000ff, into state word 2 of
     * its record, so the copied data carries the current state.
     */
    public static void saveSnapshot() {
        for (int u = activeHead; u >= 0; u = nextIndex[u]) {
            actors[u].setFlag(0x80000002);
            actors[u].setState((short) 2, actors[u].flagsWord & 0x300000ff);
        }
        System.arraycopy(actorData, 0, savedSnapshot, 0, actorData.length);
    }

    /**
     * The active list is emptied without releasing actors. In a non-zero mode the active list is
     * already empty when saveSnapshot runs, so it only copies the restored data into
     * savedSnapshot, and a later mode 0 restore goes back to it.
     */
    public static void restoreSnapshot(int mode) {
        resetActiveList();
        if (mode == 0) {
            System.arraycopy(savedSnapshot, 0, actorData, 0, actorData.length);
        } else {
            System.arraycopy(restoreSnapshotData, 0, actorData, 0, actorData.length);
            GameCanvas.pausedTime = System.currentTimeMillis();
            saveSnapshot();
        }
    }

    // Grows the first rectangle so that it also encloses the second one.
    public static void unionRect(short rect[], short other[]) {
        rect[0] = rect[0] < other[0] ? rect[0] : other[0];
        rect[1] = rect[1] < other[1] ? rect[1] : other[1];
        rect[2] = rect[2] > other[2] ? rect[2] : other[2];
        rect[3] = rect[3] > other[3] ? rect[3] : other[3];
    }

   // Moves the weapon to the next enabled slot, stepping backwards when the flag is set.
   public static void cycleSlot(boolean backward) {
      // The search starts one slot after the weapon, or one before when backward, wrapping at
      // either end; e.g. flags {1,0,0,1} with weapon 3 backward tries 2, then 1, then picks 0.
      byte current = weapon;
      byte start;
      if(backward) {
         if(current==0)
       	  start = (byte)(slotFlags.length - 1);
    	 else start = (byte)(current - 1);
      }
      else if(current == slotFlags.length - 1)
    	  start = 0;
      else start = (byte)(current + 1);

      search:
      while(true) {
         // Forward search wraps past the end and stops when it returns to the weapon. When
         // backward, each miss restarts the scan one slot earlier, so only backward steps are
         // tested; if no slot is enabled the weapon stays.
         for(byte foundSlot = start; foundSlot != weapon; foundSlot = foundSlot == slotFlags.length - 1 ? (byte) 0 : (byte)(foundSlot + 1)) {
            if(slotFlags[foundSlot] == 1) {
               weapon = foundSlot;
               return;
            }
            if(backward) {
               start = (byte)(foundSlot == 0 ? slotFlags.length - 1 : foundSlot - 1);
               continue search;
            }
         }
         return;
      }
   }
}
