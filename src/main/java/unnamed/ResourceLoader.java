/*
 * Loads and releases the game's resources into the shared GameCanvas, and holds the static tables
 * read from them. Scene and menu loads run on a background thread started by startTask, and
 * running stays false until the chosen task finishes. Packed table files are read whole into
 * dataBuffer and walked with readPos by the read helpers, so only one such load may run at a time.
 * Most images pass through loadPngResource, which rebuilds each byte buffer before decoding;
 * loadColoredImage also rewrites the palette. The class also saves and restores player state in
 * two record stores, plays two looping MIDI tracks, turns offsets into direction steps and draws
 * sprite regions with mirror and flip transforms.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can carry out the task picked by startTask on its own thread.
 * The constructor publishes the single loader in the static instance field.
 */
public final class ResourceLoader implements Runnable {

    /**
     * Task codes for startTask. run handles only STATE_SCENE and STATE_MENU; any other value,
     * including STATE_IDLE, only toggles running.
     */
    public static final int STATE_IDLE      = -1;
    public static final int STATE_SCENE     = 2;
    public static final int STATE_MENU      = 7;

    /**
     * The shared generator behind randomInt.
     */
    public static Random random = new Random();
    public static GameCanvas canvas = null;
    public static ResourceLoader instance = null;

    /**
     * Starts false, so it also reads false before any task has run.
     */
    public static boolean running = false;
    /**
     * Cleared only when the first-call block of loadGameImages completes. If that block throws,
     * the flag stays true and the next call retries the whole block.
     */
    public static boolean firstLoad = true;

    public final short questStates[] = new short[13];
    public static final byte questFlags[] = new byte[11];
    public static final int goalCounters[] = new int[12];

    /**
     * Read by run on the worker thread, so it must stay unchanged until that thread has read it.
     */
    public static int task = STATE_IDLE;
    public static Player musicPlayer;
    public static Player logoMusicPlayer;

    /**
     * Size of the back buffer image created on the first loadGameImages call.
     */
    public static final int GFXBUF_WIDTH  = 240;
    public static final int GFXBUF_HEIGHT = 320;

    /**
     * Rows are {scene id, itemSprite slot}, used by loadGameImages.
     */
    public static final byte actionImageTable[][] =
     {
      {3, 7},
      {7, 5},
      {11, 6},
      {16, 5}
     };

    /**
     * Rows are coordinate pairs. Null rows hold no pair, so any row must be checked before it is
     * indexed.
     */
    public static final short exitPositions[][] =
     {
      {1369, 49},
      null,
      {1408, 105},
      null,
      null,
      {29, 54},
      null,
      null,
      {1369, 14},
      {1345, 166},
      {1211, 98},
      null,
      {1237, 274},
      null,
      {48, 224},
      null,
      {1204, 104},
      {1346, 220},
      {1220, 226},
      {1216, 64},
      {1203, 48},
      null,
      {1369, 49},
      {134, 56},
      {1408, 105},
      null
     };
    public static final byte stageSprites[][] =
     {
      {4, 0, 4, 2, 3, 9, 10, 20},
      {4, 1, 12, 1, 5, 11, 13, 14, 18},
      {4, 2, 4, 6, 7, 11, 15},
      {5, 3, 5, 2, 11, 13},
      {5, 4, 5, 6, 7, 15, 20},
      {6, 5, 6, 5, 9, 10, 15},
      {6, 6, 11, 2, 3, 9, 10, 13},
      {6, 7, 6, 6, 7, 11, 14, 17, 18, 20}
     };
    public static byte[] orderTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public static byte[] questsDone = new byte[9];
    public static byte[] switchStates = new byte[10];
    public static final short questTable[][] =
     {
      {1, 0, 240, 96, 64, 1, 20, 1, 2, -1, 21, -1, -1, 4},
      {5, 0, 192, 96, 64, 2, 22, 1, 2, -1, 23, -1, -1, 9},
      {10, 0, 112, 96, 64, 3, 25, 1, 2, -1, 26, -1, -1, 14},
      {15, 1232, 96, 48, 48, 4, 27, 1, 2, -1, 28, -1, -1, 17},
      {18, 32, 128, 96, 64, 5, 29, 1, 2, -1, 30, -1, -1, 2},
      {3, 0, 208, 96, 64, 6, 31, 1, 2, -1, 23, -1, -1, 5},
      {6, 144, 240, 112, 64, 6, 33, 1, 2, -1, 23, -1, -1, 10},
      {11, 0, 200, 80, 64, 7, 35, 1, 2, -1, 36, -1, -1, 12},
      {13, 0, 240, 112, 64, 8, 37, 1, 2, -1, 38, -1, -1, 19},
      {20, 0, 80, 80, 96, 9, 39, 1, 2, -1, 40, -1, -1, 7}
     };
    public static final short goalTable[][] =
     {
      {6, 10},
      {0, 10},
      {1800, 30},
      {6, 10},
      {2, 20},
      {0, 20},
      {1800, 50},
      {0, 2},
      {6, 5},
      {2, 10},
      {1800, 4},
      {0, 10}
     };
    /**
     * The second row is empty, so only row 0 holds four values.
     */
    public static final int zoneRects[][] = {{782, 226, 30, 81}, {}};
    public static byte[] dropTable = {-1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1};
    public static final byte playerVisibility[] = {-1, 1, 1, 1, -1, 1, 1, 1, 1, -1, -1, 1, -1, 1, 1, 1, 1, -1, 1, 1, 1};
    public static final byte dialogSets[][] =
     {
      {0, 1, 2, 3},
      {4},
      {5},
      {6},
      {4, 5}
     };
    /**
     * Byte positions in /res/StringData where each of the six string lists read by loadStringData
     * begins. Each position must land on that list's count field.
     */
    public static final int stringOffsets[] =
     {
      0, 238, 321, 600, 1365, 1510
     };
    /**
     * The tables below are filled by loadDrawData, loadObjectData, loadPersonData and
     * loadOtherData. A level with no section in the data file leaves the matching table null.
     */
    public static short drawFrames[][][];
    public static short drawBlocks[][][];
    public static short frameClips[][][];
    public static short personExtraFrames[][][];
    public static short personFrames[][][];
    public static short bossScripts[][][];
    public static short drawGroups[][][];
    public static short frameLayouts[][][];
    public static short sizeTable[][];
    public static short platformData[][];
    public static short spikeData[][];
    public static short triggerZones[][];
    public static short trackPoints[][];
    public static short crystalData[][];
    public static short moverData[][];
    public static short pickupData[][];
    public static short trapData[][];
    public static short potionData[][];
    public static short scrollData[][];
    public static short treasureData[][];
    public static short fallerData[][];
    public static short extraEnemies[][];
    public static short gateData[][];
    public static short wallData[][];
    public static short enemySpawns[][];
    public static short decorationData[][];
    public static short boundsSizes[][];
    public static byte animSequences[][][];
    public static byte overlaySteps[][][];
    public static byte attackSteps[][][];
    public static byte attackBoxes[][][];
    public static byte boxSizes[][];
    public static byte boundsOffsets[][];
    public static byte boxOffsets[][];
    public static byte boxIndex[][];
    public static byte cameraPaths[][];
    public static byte stageIndex[][];
    public static byte personData[][];
    public static byte pathsPlayed[];
    public static byte sinTable[];
    public static int paletteFrom[][];
    public static int paletteTo[][];
    public static int spawnPoints[];
    public static int slopes[];
    public static short formSequences[][][][] = null;
    /**
     * Holds the whole contents of the data file being read. Each table loader sets it and clears
     * it at the end of a successful load, so the read helpers work only during a load.
     */
    public byte[] dataBuffer;
    /**
     * Cursor into dataBuffer. Every read helper advances it, and checkReadSection moves it to the
     * start of each table.
     */
    public int readPos;
    public static String winText[];
    public static String helpText[];
    public static String dialogTexts[];
    public static String storyText[];
    public static String uiText[];
    public static String zoneLabels[];
    /**
     * Copied over the first eight bytes of each buffer that loadPngResource builds, before
     * decoding.
     */
    public static byte pngHeader[] = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Holds the bytes of the last image that loadPngResource built. loadColoredImage reads it
     * right after that call, so no other image load may run in between.
     */
    public static byte imageBuffer[] = null;

    /**
     * Creating a second loader replaces the object that startTask hands to new threads.
     */
    public ResourceLoader() {
        canvas = GameCanvas.getInstance();
        instance = this;
    }

    /**
     * Each call starts a new thread on instance, not on this object. That thread reads task only
     * when run begins.
     */
    public final void startTask(int stateId) {
        task = stateId;
        new Thread(instance).start();
    }

    /**
     * running is false while loading and true once the task has finished. All loaders share
     * dataBuffer and readPos, so only one load may run at a time. Images are released before the
     * scene loads to free memory first, and all three scene loads are keyed by canvas.sceneId.
     */
    public final void run() {
        /* Loading Data into the game */
        running = false;
        switch (task) {
        case STATE_SCENE:
            releaseLevelImages();
            // All three steps read canvas.sceneId separately, so it must stay fixed until running
            // turns true.
            loadGameImages(canvas.sceneId);
            readMapData(canvas.sceneId);
            loadObjectData(canvas.sceneId);
            break;
        case STATE_MENU:
            loadMenuImages();
            break;
        default:
            break;
        }
        running = true;
    }

    /**
     * Keeps itemSprite 0-3 and 8, which loadGameImages creates only on its first call and would
     * not reload. Also keeps commonSprite[19], the menu image.
     */
    public static final void releaseLevelImages() {
        for (int i = 0; i < canvas.itemSprite.length; i++)
         {
          if ((i != 0) && (i != 1) && (i != 2) && (i != 3) && (i != 8))
           {
            canvas.itemSprite[i] = null;
           }
         }
        for (int i = 0; i < canvas.commonSprite.length; i++)
         {
          if (i != 19)
           {
            canvas.commonSprite[i] = null;
           }
         }

        // The select images and the spare tile sheet are dropped as well. System.gc asks the VM to
        // reclaim them before the scene's images load.
        for (int i = 0; i < canvas.selectImages.length; i++)
         {
          canvas.selectImages[i] = null;
         }

        canvas.spareImage = null;
        System.gc();
    }

    /**
     * Uses Image.createImage directly instead of loadPngResource, so the logo files must be plain
     * image files. The first failure ends the loop and leaves the later slots as they were.
     */
    public static final void loadLogoImages() {
        try {
            for (int i = 0; i < canvas.menuImages.length; i++)
             {
              canvas.menuImages[i] = Image.createImage("/res/logoG/" + i + ".png");
             }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Fills levelTransitionSprite slots 0 and 1; loadExtraProjectImages fills slots 2 and 3.
     */
    public static final void loadProjectImages() {
        for (int i = 0; i < 2; i++)
         {
          canvas.levelTransitionSprite[i] = loadPngResource("/res/project/" + i + ".png");
         }
        System.gc();
    }

    public static final void loadExtraProjectImages() {
        canvas.levelTransitionSprite[2] = loadPngResource("/res/project/2.png");
        canvas.levelTransitionSprite[3] = loadPngResource("/res/project/3.png");
        System.gc();
    }

    /**
     * Loads only overlaySprite[0] and effectSprite[3]; loadMenuImages calls it as its last step.
     */
    public static final void loadGmAndOtherImages() {
        canvas.overlaySprite[0] = loadPngResource("/res/gm/GM0.png");
        canvas.effectSprite[3] = loadPngResource("/res/oth3.png");
    }

    /**
     * Runs on the worker thread for STATE_MENU. Unlike ensureMenuImages, it reloads each image
     * even when one is already present.
     */
    public static final void loadMenuImages() {
        canvas.commonSprite[19] = loadPngResource("/res/t19.png");
        canvas.cachedImage = loadPngResource("/res/frame.png");

        for (int i = 0; i < canvas.mainMenuSprite.length; i++)
         {
          canvas.mainMenuSprite[i] = loadPngResource("/res/menu/BG" + i + ".png");
         }

        loadGmAndOtherImages();
    }

    /**
     * Drops only storySprite[0]; the other images from loadTellImages stay loaded.
     */
    public static final void releaseTellImage() {
        canvas.storySprite[0] = null;
        System.gc();
    }

    /**
     * Releases the back buffer and every item, common, effect and dialog image, including the
     * slots that releaseLevelImages keeps. loadGameImages recreates the buffer and those slots
     * only while firstLoad is true.
     */
    public static final void releaseGameImages() {
        canvas.backBuffer = null;
        canvas.backGraphics = null;
        canvas.spareImage = null;

        for (int i = 0; i < canvas.itemSprite.length; i++)
         {
          canvas.itemSprite[i] = null;
         }

        for (int i = 0; i < canvas.commonSprite.length; i++)
         {
          canvas.commonSprite[i] = null;
         }

        for (int i = 0; i < canvas.effectSprite.length; i++)
         {
          canvas.effectSprite[i] = null;
         }

        for (int i = 0; i < canvas.dialogImages.length; i++)
         {
          canvas.dialogImages[i] = null;
         }

        System.gc();
    }

    /**
     * Loads only the menu images that are currently null, so repeated calls do not reload
     * anything.
     */
    public static final void ensureMenuImages() {
        if (canvas.commonSprite[19] == null)
         {
          canvas.commonSprite[19] = loadPngResource("/res/t19.png");
         }
        if (canvas.cachedImage == null)
         {
          canvas.cachedImage = loadPngResource("/res/frame.png");
         }
        for (int i = 0; i < canvas.mainMenuSprite.length; i++)
         {
          if (canvas.mainMenuSprite[i] == null)
           {
            canvas.mainMenuSprite[i] = loadPngResource("/res/menu/BG" + i + ".png");
           }
         }
    }

    public static final void loadTellImages() {
        for (int i = 0; i < canvas.storySprite.length; i++)
         {
          canvas.storySprite[i] = loadPngResource("/res/tell/tell" + i + ".png");
         }
    }

    public static final void loadOtherImages() {
        canvas.effectSprite[3] = loadPngResource("/res/oth3.png");
        canvas.commonSprite[19] = loadPngResource("/res/t19.png");
    }

    /**
     * Loads the full overlay set together with the frame image; releaseGmImages drops both.
     */
    public static final void loadGmImages() {
        for (int i = 0; i < canvas.overlaySprite.length; i++)
         {
          canvas.overlaySprite[i] = loadPngResource("/res/gm/GM" + i + ".png");
         }
        canvas.cachedImage = loadPngResource("/res/frame.png");
    }

    public static final void releaseGmImages() {
        for (int i = 0; i < canvas.overlaySprite.length; i++)
         {
          canvas.overlaySprite[i] = null;
         }
        canvas.cachedImage = null;
    }

    public static final void loadDialogImages() {
        for (int i = 0; i < canvas.dialogImages.length; i++)
         {
          canvas.dialogImages[i] = loadPngResource("/res/dialog" + i + ".png");
         }
    }

    public static final void loadWinImage() {
        canvas.winImages[1] = loadPngResource("/res/win.png");
    }

    /**
     * Also reloads mainMenuSprite[1] from the same file that ensureMenuImages uses for that slot.
     */
    public static final void loadSelectImages() {
        for (int i = 0; i < canvas.selectImages.length; i++)
         {
          canvas.selectImages[i] = loadPngResource("/res/select/s" + i + ".png");
         }
        canvas.mainMenuSprite[1] = loadPngResource("/res/menu/BG1.png");
    }

    public static final void loadRoleImages() {
        for (int i = 0; i < canvas.roleImages.length; i++)
         {
          canvas.roleImages[i] = loadPngResource("/res/role/r" + i + ".png");
         }
    }

    public static final void releaseRoleImages() {
        for (int i = 0; i < canvas.roleImages.length; i++)
         {
          canvas.roleImages[i] = null;
         }
    }

    public static final void loadCommonImages() {
        for (int i = 0; i < canvas.commonSprite.length; i++)
         {
          canvas.commonSprite[i] = loadPngResource("/res/t" + i + ".png");
         }
    }

    /**
     * Runs the same HUD loop that loadGameImages runs on its first call.
     */
    public static final void loadHudImages() {
        for (int i = 0; i < canvas.hudSprite.length; i++)
         {
          canvas.hudSprite[i] = loadPngResource("/res/sta" + i + ".png");
         }
    }

    /**
     * Loads the images for scene sp. The back buffer and itemSprite slots 0-3 and 8 are created
     * only on the first call; releaseLevelImages spares exactly those slots. Needs stageIndex,
     * paletteTo and paletteFrom from loadOtherData. Any exception stops the remaining steps, and
     * the last debug step reached is printed.
     */
    public final void loadGameImages( int sp ) {
        // Records the last step reached; the catch prints it along with the error.
        int debug = 0;
        try {
            debug = 1;
            if (firstLoad)
             {
              // The buffer and its Graphics are made together, so backGraphics always draws into
              // backBuffer.
              canvas.backBuffer = Image.createImage(GFXBUF_WIDTH, GFXBUF_HEIGHT);
              canvas.backGraphics = canvas.backBuffer.getGraphics();

              canvas.itemSprite[0] = loadPngResource("/res/act/0.png");
              canvas.itemSprite[1] = loadPngResource("/res/act/1.png");
              canvas.itemSprite[2] = loadPngResource("/res/act/2.png");
              canvas.itemSprite[3] = loadPngResource("/res/act/3.png");
              canvas.itemSprite[8] = loadPngResource("/res/act/8.png");

              for (int i = 0; i < canvas.hudSprite.length; i++)
               {
                canvas.hudSprite[i] = loadPngResource("/res/sta" + i + ".png");
               }

              debug = 2;
              loadProjectImages();
              for (int i = 0; i < canvas.effectSprite.length; i++)
               {
                if (sp == 0) canvas.effectSprite[0] = loadPngResource("/res/oth0.png");
                canvas.effectSprite[i] = loadPngResource("/res/oth" + i + ".png");
               }

              firstLoad = false;
             }

            debug = 3;
            // A scene listed in actionImageTable also gets its extra act image in the listed slot,
            // plus a fresh load of every dialog image. For example, sp = 11 loads act/6.png into
            // itemSprite[6].
            for (int i = 0; i < actionImageTable.length; i++)
             {
              if (sp == actionImageTable[i][0])
               {
                byte imageSlot = actionImageTable[i][1];
                canvas.itemSprite[imageSlot] = loadPngResource("/res/act/" + imageSlot + ".png");
                for (int k = 0; k < canvas.dialogImages.length; k++)
                 {
                  canvas.dialogImages[k] = loadPngResource("/res/dialog" + k + ".png");
                 }
               }
             }

            debug = 4;
            // Every common image is reloaded for each scene, including slot 19, which
            // releaseLevelImages kept.
            for (int i = 0; i < canvas.commonSprite.length; i++)
             {
              canvas.commonSprite[i] = loadPngResource("/res/t" + i + ".png");
             }

            debug = 5;
            // Each stageSprites row is [0] act image number, [1] palette row, [2] target
            // itemSprite slot, then from [3] on the scene ids plus one that use it. For example,
            // sp = 1 matches the value 2 in rows 0, 3 and 6, which fills slots 4, 5 and 11. A
            // later matching row that names the same slot overwrites it.
            for (int i = 0; i < stageSprites.length; i++)
             {
              for (int j = 3; j < stageSprites[i].length; j++)
               {
                byte stp = stageSprites[i][1];
                byte vtp = stageSprites[i][2];
                if (stageSprites[i][j] == (sp + 1))
                 {
                  canvas.itemSprite[vtp] = loadColoredImage("/res/act/" + stageSprites[i][0] + ".png", paletteTo[stp], paletteFrom[stp], false);
                 }
               }
             }

            debug = 6;
            // stageIndex[sp][1] names the tile sheet, while readMapData uses stageIndex[sp][0] for
            // the map file. splitMapImage then cuts the sheet into tiles.
            canvas.spareImage = loadPngResource("/res/" + stageIndex[sp][1] + ".png" );
            splitMapImage();

           } catch (Exception err) {
            System.out.println("loadgame = " + err + " sp =  " + sp + "debug =  " + debug);
           }
    }

    /**
     * Cuts spareImage into 16x16 tiles in row-major order; a partial tile at the right or bottom
     * edge is dropped. For example, a 160x48 sheet gives 10 tiles per row and 30 tiles, and tile
     * 13 comes from (48, 16). spareImage must be loaded first and is released afterwards.
     */
    private void splitMapImage() {
        int nTiles = (canvas.spareImage.getWidth() / 16) * (canvas.spareImage.getHeight() / 16);
        GameCanvas.tileImages = new Image[nTiles];
        for (int i = 0; i < GameCanvas.tileImages.length; i++ )
         {
            GameCanvas.tileImages[i] = null;
         }
        for (int i = 0; i < GameCanvas.tileImages.length; i++ )
         {
            int cx = (i % (canvas.spareImage.getWidth() / 16)) * 16;
            int cy = (i / (canvas.spareImage.getWidth() / 16)) * 16;
            // Each tile is a new 16x16 image copied from the sheet with no transform, which is
            // what lets the sheet be released afterwards.
            GameCanvas.tileImages[i] = Image.createImage( canvas.spareImage, cx, cy, 16, 16, 0 );
         }
        canvas.spareImage.getWidth();
        canvas.spareImage = null;
        System.out.println("kkkkkkkkkkkkkkkkkkkkkkk");
    }

    /**
     * Rewrites palette colours of the raw PNG bytes in place, then recomputes the chunk's CRC so
     * the bytes still form a consistent PNG. Colours are packed as 0xRRGGBB ints. Errors, such as
     * the type bytes not being found, are printed and leave the buffer partly or wholly unchanged.
     */
    private void convertPngColors(byte[] rawData, int[] fromColors, int[] toColors, boolean replaceAll) {
        try {
            int palettePos = 0;
            int crc = -1;
            // Finds the first offset where the four chunk-type bytes appear. A PNG chunk is a
            // 4-byte big-endian length, 4 type bytes, the data and a 4-byte CRC, so the length
            // lies just before this offset and the data starts 4 bytes after it.
            for (int offset = 0; offset < rawData.length; offset++)
             {
              if ((rawData[offset] == 80) && (rawData[offset + 1] == 76) && (rawData[offset + 2] == 84) && (rawData[offset + 3] == 69))
               {
                palettePos = offset;
                break;
               }
             }

            // The data length in bytes. Each palette entry takes 3 bytes, so a length of 48 gives
            // 16 entries, the first one 4 bytes past palettePos.
            int plteLen = ((rawData[palettePos - 4] & 255) << 24)
                      | ((rawData[palettePos - 3] & 255) << 16)
                      | ((rawData[palettePos - 2] & 255) << 8)
                      |  (rawData[palettePos - 1] & 255);

            // replaceAll paints every entry with toColors[0] and ignores fromColors.
            if (replaceAll)
             {
              for (int m = 0; m < plteLen / 3; m++)
               {
                int b = palettePos + 4 + (m * 3);
                rawData[b] = (byte)((toColors[0] >> 16) & 255);
                rawData[b + 1] = (byte)((toColors[0] >> 8) & 255);
                rawData[b + 2] = (byte)(toColors[0] & 255);
               }
             }
            else
             {
              // Each source colour is tested in order, so an entry changed by an earlier pair can
              // match a later one. For example, if toColors[0] equals fromColors[1], the entry
              // ends as toColors[1]. toColors must be at least as long as fromColors.
              for (int n = 0; n < fromColors.length; n++)
               {
                for (int m = 0; m < plteLen / 3; m++)
                 {
                  int b = palettePos + 4 + (m * 3);
                  int paletteR = rawData[b] & 255;
                  int paletteG = rawData[b + 1] & 255;
                  int paletteB = rawData[b + 2] & 255;
                  if ((paletteR == ((fromColors[n] >> 16) & 255)) && (paletteG == ((fromColors[n] >> 8) & 255)) && (paletteB == (fromColors[n] & 255)))
                   {
                    rawData[b] = (byte)((toColors[n] >> 16) & 255);
                    rawData[b + 1] = (byte)((toColors[n] >> 8) & 255);
                    rawData[b + 2] = (byte)(toColors[n] & 255);
                   }
                 }
               }
             }

            // The CRC covers the 4 type bytes and the data but not the length. It is written
            // big-endian right after the data, over the old one. crc starts at -1 and is
            // complemented at the end, as the PNG CRC-32 requires.
            for (int m = palettePos; m < palettePos + plteLen + 4; m++)
             {
              crc = crcUpdate(rawData[m], crc);
             }

            int finalCrc = ~crc;
            rawData[palettePos + 4 + plteLen] = (byte)(finalCrc >> 24);
            rawData[palettePos + 4 + plteLen + 1] = (byte)(finalCrc >> 16);
            rawData[palettePos + 4 + plteLen + 2] = (byte)(finalCrc >> 8);
            rawData[palettePos + 4 + plteLen + 3] = (byte) finalCrc;
           } catch (Exception e) {
            System.out.println("imgConvert error " + e);
           }
    }

    /**
     * Feeds one byte into the bitwise reflected CRC-32 with polynomial 0xedb88320. The byte is
     * XORed into the low bits, then eight shift steps XOR in the polynomial whenever the bit
     * shifted out is 1. The unsigned shift keeps the sign bit from spreading.
     */
    private int crcUpdate(byte data, int crc) {
        int val = crc ^ (data & 255);
        for (int bit = 0; bit < 8; bit++)
         {
          if ((val & 1) != 0)
           {
            val = 0xedb88320 ^ (val >>> 1);
           }
          else
           {
            val = val >>> 1;
           }
         }
        return val;
    }

    /**
     * Reads the map file chosen by stageIndex[level][0] as four chunks, each a big-endian int byte
     * count followed by that many bytes: map data, tile info, solid tiles and tile attributes. It
     * streams the file and does not use dataBuffer. An IOException stops reading and leaves the
     * later canvas arrays as they were.
     */
    public final void readMapData( int level ) {
        try {
            int chunkSize = 0;
            byte sp = stageIndex[level][0];
            DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/res/data/newbig" + sp + ".bin" ) );
            chunkSize = dis.readInt();
            canvas.mapData = new byte[chunkSize];
            dis.readFully(canvas.mapData);
            chunkSize = dis.readInt();
            // Tile info is stored as 3-byte rows, so a count of 30 gives 10 rows. The count must
            // be a multiple of 3 for the next length to be read from the right place.
            canvas.tileInfo = new byte[chunkSize / 3][3];
            for (int i = 0; i < chunkSize / 3; i++)
             {
                dis.readFully( canvas.tileInfo[i] );
             }
            chunkSize = dis.readInt();
            canvas.solidTiles = new byte[chunkSize];
            dis.readFully( canvas.solidTiles );
            chunkSize = dis.readInt();
            canvas.tileAttrs = new byte[chunkSize];
            dis.readFully( canvas.tileAttrs );
            dis.close();
        } catch (IOException ex) {
            System.out.println("readMapData error ex = " + ex);
        }
    }

    /**
     * Maps an offset to one of 40 direction steps, 0..39: 0 is +x, 10 is dy < 0, 20 is -x and 30
     * is dy > 0. Axis offsets and exact diagonals return at once, so dx = dy > 0 gives 35. Other
     * offsets pick a five-step octant from the signs and from which magnitude is larger, then
     * search sinTable inside it.
     */
    public static final int computeAngle(int dx, int dy) {
        if ((dx == 0) && (dy == 0))
         {
          return 0;
         }
        if (dx == 0)
         {
          return dy < 0 ? 10 : 30;
         }
        else if (dy == 0)
         {
          return dx < 0 ? 20 : 0;
         }
        int iMin = 0;
        int iMax = 0;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX == absY)
         {
          if (dx > 0)
           {
            return dy > 0 ? 35 : 5;
           }
          else
           {
            return dy > 0 ? 25 : 15;
           }
         }

        // Example of choosing the octant: dx = 3, dy = -1 has dx > 0, dy < 0 and absX > absY, so
        // the search runs over steps 0..5.
        if (dx > 0)
         {
          if (dy > 0)
           {
            if (absX > absY)
             {
              iMin = 35;
              iMax = 40;
             }
            else
             {
              iMin = 30;
              iMax = 35;
             }
           }
          else
           {
            if (absX > absY)
             {
              iMin = 0;
              iMax = 5;
             }
            else
             {
              iMin = 5;
              iMax = 10;
             }
            }
         }
        else
         {
          if (dy > 0)
           {
            if (absX > absY)
             {
              iMin = 20;
              iMax = 25;
             }
            else
             {
              iMin = 25;
              iMax = 30;
             }
           }
          else
           {
            if (absX > absY)
             {
              iMin = 15;
              iMax = 20;
             }
            else
             {
              iMin = 10;
              iMax = 15;
             }
           }
        }
        // key is the share of dx² in the squared length, scaled to 4096. For dx = 3, dy = 4 it is
        // 9 * 4096 / 25 = 1474. The shift is done in int before the value widens to long, so |dx|
        // must stay below 725 for key to be exact.
        int dxSquared = dx * dx;
        long key = (dxSquared << 12) / (dxSquared + dy * dy);
        // Squared table values are compared with key, which drops the sign of each entry. The
        // octant chosen above alone fixes the quadrant.
        long lower = sinTable[iMin] * sinTable[iMin];
        int i = iMin + 1;
        // becomes 0 once the index has wrapped past 40, ending the search
        int beforeWrap = 1;
        long upper;
        do
         {
          if (i >= 40)
           {
            i -= 40;
            beforeWrap = 0;
           }

          upper = sinTable[i] * sinTable[i];

          // Stops when key equals the upper square or lies strictly between lower and upper,
          // whichever way the table runs in this octant. The product of the two differences is
          // positive only in that case.
          if ((key == upper) || ((upper - key) * (key - lower) > 0L))
           {
            break;
           }

          i++;
          lower = upper;
         } while ((i <= iMax) && (beforeWrap != 0));

        // Keeps whichever of the two bracketing steps is nearer. After a wrap, stepping back from
        // 0 gives -1, which becomes 39.
        if (Math.abs(upper - key) > Math.abs(lower - key))
         {
          i--;
         }
        if (i < 0)
         {
          i += 40;
         }
        return i;
    }

    /**
     * The unsigned shift clears the sign bit, so the result lies in 0..limit-1 for a positive
     * limit. A limit of 0 throws ArithmeticException.
     */
    public static final int randomInt(int limit) {
        return ((ResourceLoader.random.nextInt() >>> 1) % limit);
    }

// MARK: MUSIC
    public final void loadLogoMusic() {
        InputStream resStream = getClass().getResourceAsStream("/res/sound.mid");
        try {
            logoMusicPlayer = Manager.createPlayer(resStream, "audio/midi");
            logoMusicPlayer.realize();
            logoMusicPlayer.prefetch();
            resStream.close();
        } catch (Exception ex) {
            System.out.println("loadMusicG=========  " + ex);
        }
}

/**
 * Loads the logo track on first use and loops it with no end (loop count -1). canvas.isPaused is
 * set to true only once start has returned.
 */
public final void playLogoMusic() {
        try {
            if (logoMusicPlayer == null)
             {
              loadLogoMusic();
             }
            logoMusicPlayer.setLoopCount(-1);
            logoMusicPlayer.start();
            System.out.println("开启了音乐logoG");
            canvas.isPaused = true;
        } catch (MediaException ex) {
            System.out.println("playeMusic = " + ex);
        }
}

/**
 * stop runs whatever flag is. Only a true flag also clears canvas.isPaused; false leaves it as the
 * play method set it.
 */
public final void stopLogoMusic(boolean flag) {
        try {
            logoMusicPlayer.stop();
            if (!flag)
             {
              return;
             }
            canvas.isPaused = false;
        } catch (Exception ex) {
            System.out.println("stopMusic = " + ex);
        }
}

/**
 * Same steps as loadLogoMusic for music.mid. The two players are separate fields, so both tracks
 * can be loaded at once.
 */
public final void loadMusic() {
        InputStream resStream = getClass().getResourceAsStream("/res/music.mid");
        try {
            musicPlayer = Manager.createPlayer(resStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            resStream.close();
        } catch (Exception ex) {
            System.out.println("loadMusic = " + ex);
        }
}

public final void playMusic() {
        try {
            if (musicPlayer == null)
             {
              loadMusic();
             }
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            canvas.isPaused = true;
        } catch (MediaException ex) {
            System.out.println("playeMusic = " + ex);
        }
}

public final void stopMusic(boolean flag) {
        try {
            musicPlayer.stop();
            if (!flag)
             {
              return;
             }
            canvas.isPaused = false;
        } catch (Exception ex) {
            System.out.println("stopMusic = " + ex);
        }
}

// MARK: RMS save data: "info0" (respawn point), "info1" (game data)
    public final byte[] savePersonInfo(Player2 player2) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(player2.posX);
            dos.writeShort(player2.posY);
            dos.writeByte(player2.spriteSet);
            byte buffer[] = bos.toByteArray();
            rs = RecordStore.openRecordStore("info0", true);
            // MIDP record ids start at 1, so the first record added to an empty store is the
            // record 1 that later saves overwrite.
            if (rs.getNumRecords() == 0)
             {
              rs.addRecord(buffer, 0, buffer.length);
             }
            else
             {
              rs.setRecord(1, buffer, 0, buffer.length);
             }
            rs.closeRecordStore();
            bos.close();
            dos.close();
            return buffer;
        } catch (Exception ex) {
            System.out.println("savePersonInfo error " + ex);
        }
        return null;
    }

    /**
     * Reads the same 5-byte layout in the same order. An empty store leaves player2 unchanged, and
     * a short record fails part way with the earlier fields already set.
     */
    public final void loadPersonInfo(Player2 player2) {
        try {
            RecordStore rs = RecordStore.openRecordStore("info0", true);
            if (rs.getNumRecords() == 0)
             {
              rs.closeRecordStore();
              return;
             }
            byte record[] = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bis);
            player2.posX = dis.readShort();
            player2.posY = dis.readShort();
            player2.spriteSet = dis.readByte();
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("getPersonInfo error " + ex);
        }
    }

    /**
     * The write order here is the record format. loadGameData reads exactly this sequence, so
     * adding, removing or reordering a field must be done in both. Array lengths are not stored,
     * so every array must have the same length when the record is read as when it was written.
     */
    public final byte[] saveGameData(Player2 player2) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(player2.health);
            dos.writeShort(player2.maxHealth);
            // Only stats 0, 1, 5, 6, 10, 12 and 11 are saved, in that order, with 12 before 11.
            dos.writeByte(Player2.stats[0]);
            dos.writeByte(Player2.stats[1]);
            dos.writeByte(Player2.stats[5]);
            dos.writeByte(Player2.stats[6]);
            dos.writeByte(Player2.stats[10]);
            dos.writeByte(Player2.stats[12]);
            dos.writeByte(Player2.stats[11]);
            for (int i = 0; i < player2.levelStats.length; i++)
             {
              for (int j = 0; j < player2.levelStats[i].length; j++)
               {
                dos.writeInt(player2.levelStats[i][j]);
               }
             }
            for (int i = 0; i < player2.bonuses.length; i++)
             {
              for (int j = 0; j < player2.bonuses[i].length; j++)
               {
                dos.writeInt(player2.bonuses[i][j]);
               }
             }
            for (int i = 0; i < player2.regenBonus.length; i++)
             {
              dos.writeInt(player2.regenBonus[i]);
             }
            for (int i = 0; i < player2.manaCosts.length; i++)
             {
              dos.writeByte(player2.manaCosts[i]);
             }
            for (int i = 0; i < GameCanvas.saveProgress.length; i++)
             {
              for (int j = 0; j < GameCanvas.saveProgress[i].length; j++)
               {
                dos.writeByte(GameCanvas.saveProgress[i][j]);
               }
             }
            for (int i = 0; i < GameCanvas.unlockFlags.length; i++)
             {
              dos.writeShort(GameCanvas.unlockFlags[i]);
             }
            // saveSlot is a single byte that sits between unlockFlags and rewardFlags in the
            // record.
            dos.writeByte(canvas.saveSlot);
            for (int i = 0; i < player2.rewardFlags.length; i++)
             {
              for (int j = 0; j < player2.rewardFlags[i].length; j++)
               {
                dos.writeByte(player2.rewardFlags[i][j]);
               }
             }
            for (int i = 0; i < GameCanvas.unlockedSlots.length; i++)
             {
              dos.writeShort(GameCanvas.unlockedSlots[i]);
             }

            byte data[] = bos.toByteArray();
            rs = RecordStore.openRecordStore("info1", true);
            if (rs.getNumRecords() == 0)
             {
              rs.addRecord(data, 0, data.length);
             }
            else
             {
              rs.setRecord(1, data, 0, data.length);
             }

            rs.closeRecordStore();
            bos.close();
            dos.close();
            return data;
        } catch (Exception ex) {
            System.out.println("savePersonInfo error " + ex);
        }
        return null;
    }

    /**
     * Returns false when the store is empty or any read fails, and true only after every field has
     * been read. Fields are assigned as they are read, so a failed load can leave player2 and
     * GameCanvas partly updated. debug is printed with the error to show how far reading got.
     */
    public final boolean loadGameData(Player2 player2) {
        int debug = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("info1", true);
            if (rs.getNumRecords() == 0)
             {
              rs.closeRecordStore();
              return false;
             }

            debug = 1;
            byte record[] = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bis);
            debug = 3;
            player2.health = dis.readShort();
            player2.maxHealth = dis.readShort();
            Player2.stats[0] = dis.readByte();
            Player2.stats[1] = dis.readByte();
            Player2.stats[5] = dis.readByte();
            Player2.stats[6] = dis.readByte();
            Player2.stats[10] = dis.readByte();
            Player2.stats[12] = dis.readByte();
            Player2.stats[11] = dis.readByte();

            for (int i = 0; i < player2.levelStats.length; i++)
              {
              for (int j = 0; j < player2.levelStats[i].length; j++)
               {
                // Level stats are also copied into GameCanvas.upgradeLevels, which must be at
                // least as large as player2.levelStats in both dimensions.
                GameCanvas.upgradeLevels[i][j] = (player2.levelStats[i][j] = dis.readInt());
               }
             }
            for (int i = 0; i < player2.bonuses.length; i++)
             {
              for (int j = 0; j < player2.bonuses[i].length; j++)
               {
                player2.bonuses[i][j] = dis.readInt();
               }
             }
            for (int i = 0; i < player2.regenBonus.length; i++)
             {
              player2.regenBonus[i] = dis.readInt();
             }

            debug = 6;
            for (int i = 0; i < player2.manaCosts.length; i++)
             {
              player2.manaCosts[i] = dis.readByte();
             }

            debug = 7;
            for (int i = 0; i < GameCanvas.saveProgress.length; i++)
             {
              for (int j = 0; j < GameCanvas.saveProgress[i].length; j++)
               {
                GameCanvas.saveProgress[i][j] = dis.readByte();
               }
             }

            debug = 9;
            for (int i = 0; i < GameCanvas.unlockFlags.length; i++)
             {
              GameCanvas.unlockFlags[i] = dis.readShort();
             }

            debug = 10;
            canvas.saveSlot = dis.readByte();

            debug = 11;
            for (int i = 0; i < player2.rewardFlags.length; i++)
             {
              for (int j = 0; j < player2.rewardFlags[i].length; j++)
               {
                player2.rewardFlags[i][j] = dis.readByte();
               }
             }
            for (int i = 0; i < GameCanvas.unlockedSlots.length; i++)
             {
              GameCanvas.unlockedSlots[i] = dis.readShort();
             }
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("getPerson error = " + ex + " debug = " + debug);
        }
        return false;
    }

    /**
     * srcRef is the source rectangle {x, y, w, h}, and transform is 0..3.
     */
    public static final void drawSprite(Graphics g, short srcRef[], int destX, int destY, int transform, Image image) {
        drawSpriteFrame(g, srcRef[0], srcRef[1], srcRef[2], srcRef[3], destX, destY, transform, image);
    }

    /**
     * Like drawSprite, but drawing is limited to the part of the destination rectangle that the
     * clip built from clipRef allows.
     */
    public static final void drawSpriteClipped(Graphics g, short srcRef[], int destX, int destY, int transform, Image image, short clipRef[]) {
        drawSpriteInRect(g, srcRef[0], srcRef[1], srcRef[2], srcRef[3], destX, destY, transform, image, clipRef);
    }

    /**
     * transform 0 draws plainly and 1 mirrors; any other value sets the clip and draws nothing. The
     * clip is left set for the caller.
     */
    public static final void drawSpriteInRect(Graphics g, int x, int y, int w, int h, int destX, int destY, int transform, Image image, short clipRef[]) {
        short rectRef[] = {(short) destX, (short) destY, (short) w, (short) h};
        short out[] = Sprite.intersect(clipRef, rectRef);
        g.setClip(out[0], out[1], out[2], out[3]);
        switch (transform) {
        case 0:
            // Shifts the whole image so that source point (x, y) lands on (destX, destY); the clip
            // keeps only the w by h region.
            g.drawImage(image, destX - x, destY - y, 20);
            break;
        case 1:
            // drawRegion transform 2 is Sprite.TRANS_MIRROR, a horizontal mirror of the region.
            g.drawRegion(image, x, y, w, h, 2, destX, destY, 20);
            break;
        }
    }

    /**
     * flipMap swaps 0 with 1 and 2 with 3, adding a horizontal mirror to the given transform; for
     * example, a vertical flip (2) is drawn rotated 180 (3). transform must be 0..3, or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final void drawSpriteFlipped(Graphics g, short srcRef[], int x, int y, int transform, Image image) {
        byte flipMap[] = new byte[4];
        flipMap[0] = 1;
        flipMap[2] = 3;
        flipMap[3] = 2;
        drawSpriteFrame(g, srcRef[0], srcRef[1], srcRef[2], srcRef[3], x, y, flipMap[transform], image);
    }

    /**
     * rotMap swaps 0 with 2 and 1 with 3, adding a vertical flip to the given transform; for
     * example, a mirror (1) is drawn rotated 180 (3). The same 0..3 bound applies.
     */
    public static final void drawSpriteRotated(Graphics g, short srcRef[], int x, int y, int transform, Image image) {
        byte rotMap[] = new byte[4];
        rotMap[0] = 2;
        rotMap[1] = 3;
        rotMap[3] = 1;
        drawSpriteFrame(g, srcRef[0], srcRef[1], srcRef[2], srcRef[3], x, y, rotMap[transform], image);
    }

    /**
     * Transforms outside 0..3 set the clip but draw nothing, and the clip stays set after return.
     */
    public static final void drawSpriteFrame(Graphics g, int x, int y, int w, int h, int destX, int destY, int transform, Image src) {
        // With the clip set to the destination rectangle, case 0 can draw the full image offset by
        // (destX - x, destY - y). For example, source (32, 16) drawn at (100, 40) places the image
        // at (68, 24). Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.setClip(destX, destY, w, h);
        switch (transform) {
        case 0:
            /* normal */ g.drawImage(src, destX - x, destY - y, 20);
            break;
        case 1:
            /* flip H */ g.drawRegion(src, x, y, w, h, 2, destX, destY, 20);
            break;
        case 2:
            /* flip V */ g.drawRegion(src, x, y, w, h, 1, destX, destY, 20);
            break;
        case 3:
            /* rotate 180° */ g.drawRegion(src, x, y, w, h, 3, destX, destY, 20);
            break;
        default:
            break;
        }
    }

    /**
     * Reads one string list: after skipping offset bytes comes a big-endian short count, then that
     * many strings in DataInput modified UTF-8, each a 2-byte length followed by its bytes. Any
     * failure returns null rather than a partial array. The file is opened afresh on each call, so
     * lists can be read in any order.
     */
    public static final String[] readStringArray(String file, int offset) {
        String items[] = null;
        try {
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(file));
            dis.skip(offset);
            int size = dis.readShort();
            items = new String[size];
            for (int i = 0; i < items.length; i++)
             {
              items[i] = dis.readUTF();
             }
            dis.close();
        } catch (Exception ex) {
            System.out.println("Read Dialog Error: " + ex + " path = " + file);
            return null;
        }
        return items;
    }

    /**
     * checkReadSection first positions readPos, then a one-byte unsigned count, so at most 255, is
     * followed by that many 4-byte big-endian ints. Returns null when the section is absent.
     */
    private int[] readIntArray(int section, int start) {
        int vals[] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new int[readUnsignedByte()];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = readInt2();
         }
        return vals;
    }

    /**
     * The outer count and each row's length are single unsigned bytes, so rows may differ in
     * length.
     */
    private int[][] readIntMatrix(int section, int start) {
        int vals[][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new int[readUnsignedByte()][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new int[readUnsignedByte()];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = readInt2();
           }
         }
        return vals;
    }

    /**
     * Same layout as readIntArray with one signed byte per value. It is public but still needs
     * dataBuffer to be loaded.
     */
    public final byte[] readByteArray(int section, int start) {
        byte vals[] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new byte[readUnsignedByte()];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = readByte();
         }
        return vals;
    }

    /**
     * Four nested levels, each prefixed by its own unsigned-byte count, with big-endian shorts at
     * the innermost level.
     */
    private short[][][][] readShortCube4(int section, int start) {
        short vals[][][][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new short[readUnsignedByte()][][][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new short[readUnsignedByte()][][];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = new short[readUnsignedByte()][];
            for (int k = 0; k < vals[i][j].length; k++)
             {
              vals[i][j][k] = new short[readUnsignedByte()];
              for (int l = 0; l < vals[i][j][k].length; l++)
               {
                vals[i][j][k][l] = readShort();
               }
             }
           }
         }
        return vals;
    }

    /**
     * Rows of big-endian signed shorts. For example, the bytes 02 01 00 05 02 FF FE 00 03 give the
     * rows {5} and {-2, 3}.
     */
    private short[][] readShortMatrix(int section, int start) {
        short vals[][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new short[readUnsignedByte()][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new short[readUnsignedByte()];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = readShort();
           }
         }
        return vals;
    }

    private byte[][] readByteMatrix(int section, int start) {
        byte vals[][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new byte[readUnsignedByte()][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new byte[readUnsignedByte()];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = readByte();
           }
         }
        return vals;
    }

    /**
     * Differs from readShortMatrix only in the row length, which is a 2-byte signed short, so rows
     * can be longer than 255.
     */
    private short[][] readShortJagged(int section, int start) {
        short vals[][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new short[readUnsignedByte()][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new short[readShort()];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = readShort();
           }
         }
        return vals;
    }

    /**
     * Three nested levels of unsigned-byte counts, with big-endian shorts at the innermost level.
     */
    private short[][][] readShortCube(int section, int start) {
        short vals[][][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new short[readUnsignedByte()][][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new short[readUnsignedByte()][];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = new short[readUnsignedByte()];
            for (int k = 0; k < vals[i][j].length; k++)
             {
              vals[i][j][k] = readShort();
             }
           }
         }
        return vals;
    }

    private byte[][][] readByteCube(int section, int start) {
        byte vals[][][] = null;
        if (!checkReadSection(section, start)) {
            return null;
        }
        vals = new byte[readUnsignedByte()][][];
        for (int i = 0; i < vals.length; i++)
         {
          vals[i] = new byte[readUnsignedByte()][];
          for (int j = 0; j < vals[i].length; j++)
           {
            vals[i][j] = new byte[readUnsignedByte()];
            for (int k = 0; k < vals[i][j].length; k++)
             {
              vals[i][j][k] = readByte();
             }
           }
         }
    return vals;
    }

    /**
     * For section -1 the table starts right at start. Otherwise the table begins with a header of
     * an unsigned count n, n presence bytes and n 4-byte offsets. A zero presence byte makes the
     * caller return null, and a present section starts at its offset counted from the end of the
     * header. For example, start 100 with n = 3 ends the header at 116, and offset 40 puts the
     * section at 156. A section index past n, or a read past the buffer, is printed and treated as
     * absent.
     */
    private boolean checkReadSection(int section, int start) {
        try {
            byte exist[] = null;
            int sections[] = null;
            readPos = start;
            if (section == -1) {
                return true;
            }
            exist = new byte[readUnsignedByte()];
            for (int i = 0; i < exist.length; i++) {
                exist[i] = readByte();
            }
            if (exist[section] == 0) {
                return false;
            }
            sections = new int[exist.length];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = readInt2();
            }
            readPos += sections[section];
            return true;
        } catch (Exception ex) {
            System.out.println("Error in beforeReadProcess = " + " start = " + start);
            return false;
        }
    }

    /**
     * Reads /res/SpData whole into dataBuffer. The file starts with 20 big-endian int offsets to
     * its tables, and each table holds per-level sections chosen by level. If a step throws, the
     * tables already read keep their new values and the rest keep their earlier ones.
     */
    public final void loadObjectData(int level) {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
            dataBuffer = new byte[dis.available()];
            dis.readFully(dataBuffer);
            int offsets[] = new int[20];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt2();
            }
            triggerZones = readShortMatrix(level, offsets[0]);
            spawnPoints = readIntArray(level, offsets[1]);
            extraEnemies = readShortMatrix(level, offsets[2]);
            bossScripts = readShortCube(level, offsets[3]);
            treasureData = readShortMatrix(level, offsets[4]);
            decorationData = readShortMatrix(level, offsets[5]);
            potionData = readShortMatrix(level, offsets[6]);
            crystalData = readShortMatrix(level, offsets[7]);
            gateData = readShortMatrix(level, offsets[9]);
            scrollData = readShortMatrix(level, offsets[10]);
            wallData = readShortMatrix(level, offsets[11]);
            trapData = readShortMatrix(level, offsets[12]);
            platformData = readShortMatrix(level, offsets[13]);
            moverData = readShortMatrix(level, offsets[14]);
            fallerData = readShortMatrix(level, offsets[15]);
            trackPoints = readShortMatrix(level, offsets[16]);
            slopes = readIntArray(level, offsets[17]);
            pickupData = readShortMatrix(level, offsets[18]);
            // The read helpers copy values into new arrays, so the buffer can be dropped once
            // every table is read.
            dataBuffer = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println("loadObjectData error ex = " + ex);
        }
    }

    /**
     * Same file layout as loadObjectData, but with 14 offsets and unsectioned tables (section -1)
     * that do not depend on the level.
     */
    public final void loadDrawData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
            dataBuffer = new byte[dis.available()];
            dis.readFully(dataBuffer);
            int offsets[] = new int[14];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt2();
            }
            drawGroups = readShortCube(-1, offsets[0]);
            drawFrames = readShortCube(-1, offsets[1]);
            frameLayouts = readShortCube(-1, offsets[2]);
            frameClips = readShortCube(-1, offsets[3]);
            animSequences = readByteCube(-1, offsets[4]);
            boundsSizes = readShortMatrix(-1, offsets[5]);
            boundsOffsets = readByteMatrix(-1, offsets[6]);
            boxIndex = readByteMatrix(-1, offsets[7]);
            attackSteps = readByteCube(-1, offsets[8]);
            attackBoxes = readByteCube(-1, offsets[9]);
            boxOffsets = readByteMatrix(-1, offsets[10]);
            boxSizes = readByteMatrix(-1, offsets[11]);
            drawBlocks = readShortCube(-1, offsets[12]);
            overlaySteps = readByteCube(-1, offsets[13]);
            dataBuffer = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println("loadDrawData error ex = " + ex);
        }
    }

    /**
     * Reads the global tables and strings. The loaders share dataBuffer and readPos, so they run
     * one after another.
     */
    public final void loadConfig() {
        loadOtherData();
        loadDrawData();
        loadPersonData();
        loadStringData();
    }

    /**
     * stageIndex, paletteTo, paletteFrom and sinTable from this file are used by loadGameImages,
     * readMapData and computeAngle, so this must run before any of them.
     */
    public final void loadOtherData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
            dataBuffer = new byte[dis.available()];
            dis.readFully(dataBuffer);
            int offsets[] = new int[7];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt2();
            }
            cameraPaths = readByteMatrix(-1, offsets[0]);
            sizeTable = readShortJagged(-1, offsets[1]);
            stageIndex = readByteMatrix(-1, offsets[2]);
            paletteTo = readIntMatrix(-1, offsets[3]);
            paletteFrom = readIntMatrix(-1, offsets[4]);
            sinTable = readByteArray(-1, offsets[5]);
            readByteMatrix(-1, offsets[6]);
            dataBuffer = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println("loadOtherData error ex = " + ex);
        }
    }

    /**
     * readStringArray catches its own errors, so a failed list becomes null without stopping the
     * others.
     */
    public final void loadStringData() {
        try {
            String file = "/res/StringData";
            storyText = readStringArray(file, stringOffsets[0]);
            zoneLabels = readStringArray(file, stringOffsets[1]);
            winText = readStringArray(file, stringOffsets[2]);
            uiText = readStringArray(file, stringOffsets[3]);
            readStringArray(file, stringOffsets[4]);
            helpText = readStringArray(file, stringOffsets[5]);
        } catch (Exception ex) {
            System.out.println("loadStringData error ex = " + ex);
        }
    }

    /**
     * Five unsectioned tables. formSequences is the only four-level table, read with
     * readShortCube4.
     */
    public final void loadPersonData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
            dataBuffer = new byte[dis.available()];
            dis.readFully(dataBuffer);
            int offsets[] = new int[5];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt2();
            }
            personFrames = readShortCube(-1, offsets[0]);
            personExtraFrames = readShortCube(-1, offsets[1]);
            formSequences = readShortCube4(-1, offsets[2]);
            enemySpawns = readShortMatrix(-1, offsets[3]);
            personData = readByteMatrix(-1, offsets[4]);
            dataBuffer = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println("loadPersonData error ex = " + ex);
        }
    }

    /**
     * Big-endian 4-byte int. Masking each byte with 255 stops sign extension, so the bytes 00 00
     * 01 F4 give 500.
     */
    private int readInt2() {
        return ((dataBuffer[readPos++] & 255) << 24) | ((dataBuffer[readPos++] & 255) << 16)
                | ((dataBuffer[readPos++] & 255) << 8) | (dataBuffer[readPos++] & 255);
    }

    /**
     * Big-endian 2-byte value cast to short, so FF FE reads as -2.
     */
    private short readShort() {
        return (short)(((dataBuffer[readPos++] & 255) << 8) | (dataBuffer[readPos++] & 255));
    }

    private byte readByte() {
        return dataBuffer[readPos++];
    }

    /**
     * Gives 0..255 and is used for every count, so a byte FF means 255 rather than -1.
     */
    private int readUnsignedByte() {
        return (dataBuffer[readPos++] & 255);
    }

    /**
     * The resource starts with a big-endian int N, the full size of the rebuilt image. The
     * remaining N - 8 bytes go into positions 8 onward, and pngHeader fills positions 0..7. Only
     * IOException is caught, returning null.
     */
    public static final Image loadPngResource( String path ) {
        Image image = null;
        try {
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            int chunkSize = dis.readInt();
            imageBuffer = new byte[chunkSize];
            dis.readFully(imageBuffer, 8, imageBuffer.length - 8);
            dis.close();
            System.gc();
            // The four bytes starting at N / 4 are XORed with the bytes of N. For example, N =
            // 1000 (0x3E8) XORs bytes 250..253 with 00, 00, 03 and E8.
            int checksumIdx = imageBuffer.length >> 2;
            // Shifts bind tighter than XOR, so each byte is XORed with one byte of the length,
            // high byte first.
            imageBuffer[checksumIdx] = (byte)(imageBuffer[checksumIdx] ^ imageBuffer.length >>> 24);
            imageBuffer[checksumIdx + 1] = (byte)(imageBuffer[checksumIdx + 1] ^ imageBuffer.length >>> 16);
            imageBuffer[checksumIdx + 2] = (byte)(imageBuffer[checksumIdx + 2] ^ imageBuffer.length >>> 8);
            imageBuffer[checksumIdx + 3] = (byte)(imageBuffer[checksumIdx + 3] ^ imageBuffer.length);
            System.arraycopy(pngHeader, 0, imageBuffer, 0, 8);
            image = Image.createImage(imageBuffer, 0, imageBuffer.length);
        } catch (IOException ex) {
            System.out.println("create image error ex = " + ex);
            return null;
        }
        return image;
    }

    /**
     * Builds the image bytes through loadPngResource and discards the image it returns. It then
     * edits the palette of those bytes in imageBuffer and decodes them again. fromColors and
     * toColors are passed on in the order received; loadGameImages passes paletteTo as fromColors
     * and paletteFrom as toColors. Returns null if decoding fails.
     */
    public final Image loadColoredImage(String path, int fromColors[], int toColors[], boolean replaceAll) {
        Image image = null;
        try {
            loadPngResource(path);
            byte data[] = imageBuffer;
            convertPngColors(data, fromColors, toColors, replaceAll);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getColoredImage error " + ex);
        }
        return image;
    }

}
