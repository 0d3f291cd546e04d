/*
 * Runs the player character one frame at a time. update drives updateState, which lets paint's
 * frameStep counter finish each animation and pick the next state. updatePhysics then writes a
 * proposed position into prevX and prevY, and each collision pass may overwrite it. moveToTarget
 * applies gravity, moves by axis order and copies prevX and prevY into posX and posY, but only
 * while screen is 5. Scripted scenes read step rows from ResourceLoader.personFrames into
 * stepData, and isStepDone decides when a step ends. Quest progress moves between pickups,
 * checkAchievement, orderTable and questStates, all held in static or shared game tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player character: input in onAction, the per-frame state machine in updateState, collision
 * passes in updatePhysics, and script steps through advanceScript and isStepDone. Static fields are
 * shared by every instance.
 */
public final class Player2 extends Creature {
    /**
     * Bit 0 allows the second jump in setState, and bit 2 picks state 6 over state 0 when walking
     * into a walker in checkLedges. Within this class the flags are only ever ORed in, by
     * onAction, and never cleared.
     */
    public static int moveFlags;
    /**
     * Besides the indices named in resetStats, stats[0] counts pickups toward the next health
     * upgrade and stats[1] counts pickups toward an extra life. stats[6] is the number of health
     * upgrades taken, and the constructor sets stats[3] to 50.
     */
    public static final byte[] stats = new byte[13];
    /**
     * Mana price per ability slot, indexed by selectedSlotB in tryChargeAttack. Index 0, 1 and 2
     * are charged by the casts for ability ids 9, 10 and 11. checkAchievement lowers entries 0 and
     * 1 as rewards.
     */
    public byte[] manaCosts;
    /**
     * Maps selectedSlotB to the ability id that updateState switches on when the cast frame of
     * state 13 comes up.
     */
    public byte[] abilityIds;
    /**
     * One entry per save slot: stats[0] must have reached this value before a kind 1 gate pickup
     * grants a health upgrade.
     */
    public byte[] thresholds;
    /**
     * Indexed by npc.index. -1 means the treasure can still be opened by interact. Only level 6
     * writes 0 here.
     */
    public byte[] usedFlags;
    /**
     * Dialog id list chosen in checkNpcInteraction, read at position dialogPage and passed to
     * showDialog.
     */
    public byte[] dialogIds;
    public byte[][] hazardDamage;
    /**
     * One row per save slot, one column per achievement id. An entry stays -1 until
     * checkAchievement grants that reward and writes 0.
     */
    public byte[][] rewardFlags;
    /**
     * Maps a state (column 0 to 16) to a frame set index in drawBlocks, one row per variant. Only
     * columns 8, 9, 10 and 16 differ between rows. Example: variant 1 in state 9 uses frame set
     * 18, while variant 0 uses 9.
     */
    public static final byte[][] formTable;
    // Surface height per column for the two sloped tile shapes
    public static final byte[][] outlineTable;
    /**
     * Set by an attack press during state 8 or 9. When that attack's frames run out, the flag is
     * consumed and the next attack state starts.
     */
    public static boolean queuedAttack = false;
    public boolean attacking;
    /**
     * Raised when the state 14 animation ends. While it is set, updateState skips updatePhysics
     * and checkRespawn counts fade ticks toward a respawn.
     */
    public static boolean dying = false;
    /**
     * Cleared when tryChargeAttack starts state 13, so a cast cannot restart while this is false.
     * It is set again by the ability 9 and 11 casts, at the end of state 11 and at the end of
     * state 14.
     */
    public boolean readyToCast;
    /**
     * Flags for the state 14 arc in applyGravity: ascending while velY is pushed upward, and
     * peaked once velY has reached -10 or less.
     */
    public boolean ascending;
    public boolean peaked;
    /**
     * The mover the player currently hangs on. hangOn and releaseHang also set or clear the
     * mover's own reference back to this player.
     */
    public PathMover hangingOn;
    /**
     * resetStats copies this table into GameCanvas.upgradeLevels. The constructor allocates it as
     * 2 by 3 zeros.
     */
    public int[][] levelStats;
    /**
     * Row 0 is added to defense by getDefense. Row 1, indexed by GameCanvas.selectedIndices[1], is
     * the power handed to every projectile spawned by a cast.
     */
    public int[][] bonuses;
    /**
     * Entry 0 is subtracted from the 200-call heal interval and entry 1 from the 30-call mana
     * interval in regenerate.
     */
    public int[] regenBonus;
    /**
     * The action from the previous onAction call. isRepeat and the repeatCount update both compare
     * against it.
     */
    public int lastAction;
    public static int jumpCooldown = 0;
    /**
     * Call counters for regenerate. Each is reset to 0 after its heal or mana gain fires.
     */
    public int healTimer;
    public int regenTimer;
    public byte jumpCount;
    /**
     * Number of treasures opened during the current attack. interact opens a treasure only while
     * this is 0.
     */
    public int actedThisFrame;
    /**
     * Nonzero values count upward each frame the player is in state 0, then return to 0 after
     * passing chainLimit. Example with chainLimit 4: 1, 2, 3, 4, then 0. While nonzero, starting
     * state 8 resets it.
     */
    public int chainCounter;
    public int chainLimit;
    public int secondChainCounter;
    public int secondChainLimit;
    public boolean pendingChain;
    /**
     * The potion the player landed on in checkPlatformCollisions. It is cleared once the outer hit
     * box no longer touches it, and checkSurroundings reads it through isCarrying.
     */
    public Npc carried;
    /**
     * Scene number that script 36 passes to setTargetState when it ends. checkGoalTile loads it
     * from questTable column 13, and script 41 in level 7 sets it to 3.
     */
    public static int targetId = 0;
    /**
     * Starts at 50. collectPickups recomputes it as 50 plus 5 per upgrade in stats[6], and
     * achievement 1 adds goalTable[1][1] to it.
     */
    public short maxHealth;
    public int preMoveX;
    /**
     * The walker the player stands on, set by checkLedges and read through isOnPlatform, so a
     * grounded state does not start falling while it is set.
     */
    public Walker walkerBelow;
    /**
     * Number of consecutive onAction calls that repeated lastAction. Actions 2 uses it to let a
     * held input trigger again.
     */
    public byte repeatCount;
    /**
     * -1 until a gate pickup fires: 1 after an extra life, 0 after a health upgrade.
     * popupTextIndex receives the same value.
     */
    public byte popupKind;
    public byte popupTextIndex;
    public int dialogPage;
    /**
     * Row selector for formTable and for the overlay tables in drawSprite, so with formTable it
     * must be 0 to 2.
     */
    public byte variant;
    /**
     * 0 means no hit immunity. Any nonzero value is counted up by updateStateTimer and returns to
     * 0 on reaching 20.
     */
    public byte stateTimer;
    /**
     * Camera position saved by script step 102. Step 103 in isStepDone waits until the camera is
     * back at exactly this spot.
     */
    public int savedX;
    public int savedY;

    static {
        // Rows are variants 0 to 2 and columns are states 0 to 16. Columns 0 to 7 and 11 to 15 map
        // each state to itself in all rows, and only the attack states get other frame sets.
        formTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, {0, 1, 2, 3, 4, 5, 6, 7, 17, 18, 19, 11, 12, 13, 14, 15, 20}, {0, 1, 2, 3, 4, 5, 6, 7, 21, 22, 23, 11, 12, 13, 14, 15, 24}};
        // The column index is prevX minus the slope's left edge, so a row must have at least width
        // plus one entries for any slope that uses it. Row 0, with 49 entries, serves levels 0 and
        // 1; row 1, with 65, serves levels 17 and 19.
        outlineTable = new byte[][]{
                {0, 1, 1, 2, 2, 3, 3, 4, 4, 5,
                        5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
                        10, 11, 11, 12, 12, 13, 13, 14, 14, 15,
                        15, 16, 16, 17, 17, 18, 18, 19, 19, 20,
                        20, 21, 21, 22, 22, 23, 23, 24, 25},
                {0, 0, 1, 1, 2, 3, 3, 4, 4, 5,
                        5, 6, 7, 7, 8, 8, 9, 9, 10, 11,
                        11, 12, 12, 13, 13, 14, 15, 15, 16, 16,
                        17, 17, 18, 19, 19, 20, 20, 21, 21, 22,
                        23, 23, 24, 24, 25, 25, 26, 27, 27, 28,
                        28, 29, 29, 30, 31, 31, 32, 32, 33, 33,
                        34, 35, 35, 36, 37}};
    }

    /**
     * Resets the shared stats and bonuses. As used in this class, stats[5] holds lives and
     * stats[9]/stats[10] the current and maximum mana. stats[11] is base defense and stats[12] the
     * damage reduction returned by getCoins. stats is a byte array, so each value must stay within
     * -128 to 127. GameCanvas.upgradeLevels must be at least 2x3 to take levelStats.
     */
    public final void resetStats() {
        stats[0] = 0;
        stats[1] = 0;
        stats[5] = 3;
        stats[6] = 0;
        stats[8] = 0;
        // Current and maximum mana both start at 100. regenerate refills stats[9] toward
        // stats[10].
        stats[9] = stats[10] = 100;
        stats[11] = 8;
        stats[12] = 0;
        this.bonuses[0][0] = 0;
        this.bonuses[0][1] = 0;
        this.bonuses[0][2] = 0;
        // Row 1 starts at 15, 6 and 40. Casts read one of these through
        // GameCanvas.selectedIndices[1] as the projectile's power.
        this.bonuses[1][0] = 15;
        this.bonuses[1][1] = 6;
        this.bonuses[1][2] = 40;
        for (int row = 0; row < this.levelStats.length; row++) {
            for (int col = 0; col < this.levelStats[row].length; col++) {
                GameCanvas.upgradeLevels[row][col] = this.levelStats[row][col];
            }
        }
        for (int i = 0; i < this.regenBonus.length; i++) {
            this.regenBonus[i] = 0;
        }
        // 50 is the value collectPickups gives maxHealth when stats[6] is 0, so the two formulas
        // agree after a reset.
        this.maxHealth = 50;
        this.health = 50;
    }

    public Player2() {
        super();
        attacking = false;
        levelStats = new int[2][3];
        bonuses = new int[2][3];
        regenBonus = new int[2];
        // Costs line up by index with abilityIds: id 9 costs 10, id 10 costs 20 and id 11 costs
        // 35. The minimum mana each cast checks in updateState is a separate fixed number.
        manaCosts = new byte[]{10, 20, 35};
        abilityIds = new byte[]{9, 10, 11};
        thresholds = new byte[]{49, 59, 69};
        // Five entries, one per treasure index that interact may use.
        usedFlags = new byte[]{-1, -1, -1, -1, -1};
        hazardDamage = new byte[][]{{5, 6, 7}, {7, 10, 11}, {7, 10, 11}, {7, 10, 11}, {7, 9, 10}};
        // Three rows for the three save slots, twelve columns for achievement ids.
        rewardFlags = new byte[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        peaked = false;
        secondChainLimit = 4;
        repeatCount = 0;
        popupKind = -1;
        dialogPage = 0;
        chainLimit = 4;
        readyToCast = true;
        ascending = true;
        hangingOn = null;
        creatureType = 0;
        // setState reads spriteSet and variant to load frames, and both are still 0 at this point.
        setState((byte) 0);
        // Facing 1 is the direction of increasing x: isStepDone chooses it when the target lies to
        // the right, and drawSprite draws it unmirrored.
        setFacingBits((byte) 0, (byte) 1);
        spriteSet = 0;
        stats[3] = 50;
        active = true;
    }

    public final void update() {
        // Nothing runs while subScreen is 3, the value checkNpcInteraction sets when it opens a
        // dialog. The script checks and tick run only while subScreen is 4.
        if (Sprite2.game.subScreen != 3) {
            this.updateState();
            this.updateStateTimer();
            this.regenerate();
            this.checkRespawn();
            if (Sprite2.game.subScreen == 4) {
                this.checkScriptWait();
                this.tick();
            }
        }
    }

    /**
     * Handles the wait step 61, for which isStepDone never reports completion. Once the player is
     * in state 0 or 2, an attached player moves on to the next step, and otherwise the script with
     * the next sequence number starts.
     */
    private void checkScriptWait() {
        switch (this.stepData[0]) {
            case 61: {
                if (this.animId != 2 && this.animId != 0) break;
                if (this.isAttached()) {
                    this.advanceScript();
                    return;
                }
                this.startScript(this.sequence + 1);
                break;
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * scriptStep is set to -1 because advanceScript increments before reading, so the script begins at
     * step 0. sequence is stored as a byte.
     */
    public final void startScript(int index) {
        this.scriptStep = -1;
        this.sequence = (byte) index;
        this.advanceScript();
    }

    private void checkRespawn() {
        // fadeOffset only grows while dying with lives left. The post-increment test first passes
        // when it already holds 21, so respawn happens on the 22nd such call.
        if (Player2.dying && stats[5] > 0 && Sprite2.game.fadeOffset++ > 20) {
            Sprite2.data.loadPersonInfo(this);
            this.visible = true;
            // stateTimer 1 opens the same hit-immunity window a hit gives, so a fresh respawn
            // cannot be hit at once.
            this.stateTimer = 1;
            Sprite2.game.fadeOffset = 0;
            Player2.dying = false;
            this.health = this.maxHealth;
            this.setState((byte) 0);
        }
    }

    public final void updateStateTimer() {
        if (this.stateTimer != 0) {
            this.stateTimer++;
            if (this.stateTimer >= 20) {
                this.stateTimer = 0;
            }
        }
    }

    /**
     * Handles one input code per call. 1, 9 and 10 start jumps, 2 goes down, 3 and 4 steer toward
     * lower and higher x, 7 attacks and 8 casts. Any other code, including 0, ends walking or
     * state 7 and stops horizontal motion in state 3.
     */
    public final void onAction(int action) {
        // Once the action 2 branch sets jumpCooldown to 1, it is cleared on the fifth following call.
        if (Player2.jumpCooldown != 0 && Player2.jumpCooldown++ >= 5) {
            Player2.jumpCooldown = 0;
        }
        // Bits 0 to 2 are raised on every call, which is what enables the second jump and the push
        // state 6.
        moveFlags |= 7;
        // isRepeat compares with lastAction before lastAction is updated at the end of this
        // method.
        boolean repeat = this.isRepeat(action);
        if (action == 1) {
            switch (this.animId) {
                case 0: {
                    int[] probe = this.getProbePoint(4);
                    if (repeat) break;
                    // If the hit box is inside a wall, the jump is replaced by a switch to
                    // subScreen 10. Otherwise a tile with flag 2 or -2 at probe point 4 blocks the
                    // jump.
                    if (!Sprite2.game.hitsWall(this.getHitBox(true))) {
                        if (Sprite2.game.getTileFlags(probe[0], probe[1]) == 2 || Sprite2.game.getTileFlags(probe[0], probe[1]) == -2) break;
                        this.setState((byte) 5);
                        break;
                    }
                    Sprite2.game.setSubScreen((byte) 10);
                    break;
                }
                case 1: {
                    this.setState((byte) 4);
                    break;
                }
                case 2: {
                    int[] probe = this.getProbePoint(4);
                    // In state 2, a tile found by isTileAt(4, 1) or a flag 5 tile at probe point 4
                    // returns the player to state 0.
                    if (this.isTileAt(4, 1) || Sprite2.game.getTileFlags(probe[0], probe[1]) == 5) {
                        this.setState((byte) 0);
                    }
                    switch (action) {
                        case 3: {
                            this.setState((byte) 7);
                            break;
                        }
                        case 4: {
                            this.setState((byte) 7);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    if (repeat) break;
                    this.setState((byte) 4);
                    break;
                }
                case 5: {
                    if (repeat) break;
                    this.setState((byte) 5);
                    break;
                }
            }
        } else if (action == 2) {
            switch (this.animId) {
                case 0: {
                    this.setState((byte) 2);
                    break;
                }
                case 2: {
                    // Only a fresh press or a long hold counts. Example: holding action 2 gives
                    // repeatCount 0, 1, 2 on the second to fourth calls, so the hold retriggers
                    // from the fourth call, when repeatCount is 2.
                    if (this.isAttached() && (!repeat || this.repeatCount > 1)) {
                        this.setState((byte) 3);
                    }
                    int[] probe = this.getProbePoint(5);
                    // A flag 5 tile at probe point 5 also starts the descent and arms
                    // jumpCooldown.
                    if (Sprite2.game.getTileFlags(probe[0], probe[1]) == 5 && (!repeat || this.repeatCount > 1)) {
                        this.setState((byte) 3);
                        Player2.jumpCooldown = 1;
                    }
                    break;
                }
            }
        } else if (action == 3) {
            switch (this.animId) {
                case 0: {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacingBits((byte) 0, (byte) 0);
                    }
                    this.setState((byte) 1);
                    break;
                }
                case 1: {
                    // Walking keeps velX at 8 in the facing direction on every call that holds the
                    // direction.
                    this.velX = this.signedByFacing(8);
                    break;
                }
                case 2: {
                    // In state 2, a press toward the other side only turns the player, and a press
                    // in the current facing enters state 7.
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacingBits((byte) 0, (byte) 0);
                        break;
                    }
                    this.setState((byte) 7);
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 15: {
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacingBits((byte) 0, (byte) 0);
                        break;
                    }
                    // In the air the first opposite press only turns. Later presses set a fixed
                    // speed of -6 or 6 whatever the facing.
                    this.velX = -6;
                    break;
                }
            }
        } else if (action == 4) {
            switch (this.animId) {
                case 0: {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacingBits((byte) 0, (byte) 1);
                    }
                    this.setState((byte) 1);
                    break;
                }
                case 1: {
                    this.velX = this.signedByFacing(8);
                    break;
                }
                case 2: {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacingBits((byte) 0, (byte) 1);
                        break;
                    }
                    this.setState((byte) 7);
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 15: {
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacingBits((byte) 0, (byte) 1);
                        break;
                    }
                    this.velX = 6;
                    break;
                }
            }
        } else if (action == 7) {
            // Any attack press sets goal counter 7 to 1. Achievement 7 compares that counter
            // exactly with goalTable[7][0].
            ResourceLoader.goalCounters[7] = 1;
            switch (this.animId) {
                case 0: {
                    if (repeat) break;
                    this.setState((byte) 8);
                    this.attacking = true;
                    this.actedThisFrame = 0;
                    break;
                }
                case 2: {
                    this.setState((byte) 16);
                    this.attacking = true;
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 15: {
                    if (repeat) break;
                    this.setState((byte) 10);
                    this.attacking = true;
                    this.actedThisFrame = 0;
                    break;
                }
                case 8: {
                    if (repeat) break;
                    // During an attack, a new press is stored and not acted on. updateState uses
                    // it to chain into the next attack when the current frames end.
                    Player2.queuedAttack = true;
                    break;
                }
                case 9: {
                    if (repeat) break;
                    Player2.queuedAttack = true;
                    break;
                }
            }
        } else if (action == 8) {
            // Each press calls tryChargeAttack, which does nothing unless mana and readyToCast
            // allow it.
            this.tryChargeAttack();
        } else if (action == 9) {
            switch (this.animId) {
                case 0:
                case 1:
                case 2: {
                    int[] probe = this.getProbePoint(4);
                    if (repeat) break;
                    if (this.getFacing((byte) 0) == 1) {
                        this.setFacingBits((byte) 0, (byte) 0);
                    }
                    // The probe point is taken before turning, so the flag 2 and -2 test uses the
                    // position from before the facing change.
                    if (Sprite2.game.getTileFlags(probe[0], probe[1]) == 2 || Sprite2.game.getTileFlags(probe[0], probe[1]) == -2) break;
                    this.setState((byte) 4);
                    break;
                }
                case 4:
                case 5:
                case 15: {
                    if (repeat) break;
                    this.setState((byte) 4);
                    break;
                }
            }
        } else if (action == 10) {
            switch (this.animId) {
                case 0:
                case 1:
                case 2: {
                    int[] probe = this.getProbePoint(4);
                    if (repeat) break;
                    if (this.getFacing((byte) 0) == 0) {
                        this.setFacingBits((byte) 0, (byte) 1);
                    }
                    if (Sprite2.game.getTileFlags(probe[0], probe[1]) == 2 || Sprite2.game.getTileFlags(probe[0], probe[1]) == -2) break;
                    this.setState((byte) 4);
                    break;
                }
                case 4:
                case 5:
                case 15: {
                    if (repeat) break;
                    this.setState((byte) 4);
                    break;
                }
            }
        } else {
            switch (this.animId) {
                case 1:
                case 6: {
                    this.setState((byte) 0);
                    break;
                }
                case 7: {
                    this.setState((byte) 2);
                    break;
                }
                case 3: {
                    this.velX = 0;
                    break;
                }
            }
        }
        // A repeat of the same action increases repeatCount, and any change resets it to 0, so
        // repeatCount counts the extra calls after the first.
        if (this.lastAction == action) {
            ++this.repeatCount;
        } else {
            this.repeatCount = 0;
        }
        this.lastAction = action;
    }

    public final void tryChargeAttack() {
        ResourceLoader.goalCounters[5] = 1;
        ResourceLoader.goalCounters[11] = 1;
        // The selected slot's mana cost must be covered and no cast may already be pending. Mana
        // itself is only taken when the cast frame comes up in updateState.
        if (stats[9] >= this.manaCosts[Sprite2.game.selectedSlotB] && this.readyToCast) {
            this.readyToCast = false;
            this.setState((byte) 13);
        }
    }

    /**
     * Applies the entry velocities for a state, then switches animId and reloads its frames from
     * drawBlocks[spriteSet]. States not listed (2, 9, 10, 12, 13, 16) stop all motion. A refused jump
     * breaks out of changeState before animId changes, so the current state and frame position are
     * kept.
     */
    public final void setState(byte state) {
        changeState: {
            switch (state) {
                case 0: {
                    this.velY = 0;
                    this.velX = 0;
                    this.jumpCount = 0;
                    break;
                }
                case 1: {
                    // Walking speed is 8, signed by facing.
                    this.velX = this.signedByFacing(8);
                    this.velY = 0;
                    break;
                }
                case 3: {
                    this.velX = 0;
                    // velY 1 starts a fall, and adjustVelocity then raises the speed each frame
                    // while in state 3.
                    this.velY = 1;
                    break;
                }
                case 4: {
                    // jumpCount counts jumps since the last return to state 0. The first jump gives
                    // velY -13. The second needs bit 0 of moveFlags and gives -8. A third is
                    // refused.
                    if (++this.jumpCount > 2) break changeState;
                    if (this.jumpCount == 2 && (moveFlags & 1) == 0) break changeState;
                    if (this.jumpCount == 1) {
                        this.velY = -13;
                        // The jump with horizontal speed moves 5 in the facing direction. State 5
                        // below only changes velY.
                        this.velX = this.signedByFacing(5);
                        break;
                    }
                    this.velY = -8;
                    this.velX = this.signedByFacing(5);
                    break;
                }
                case 5: {
                    if (++this.jumpCount > 2) break changeState;
                    if (this.jumpCount == 2 && (moveFlags & 1) == 0) break changeState;
                    if (this.jumpCount == 1) {
                        this.velY = -13;
                        break;
                    }
                    this.velY = -8;
                    break;
                }
                case 6: {
                    this.velX = this.signedByFacing(2);
                    this.velY = 0;
                    break;
                }
                case 7: {
                    this.velX = this.signedByFacing(3);
                    this.velY = 0;
                    break;
                }
                case 8: {
                    if (this.chainCounter != 0) {
                        this.setState((byte) 9);
                        this.chainCounter = 0;
                    } else if (this.secondChainCounter != 0) {
                        this.setState((byte) 10);
                        this.secondChainCounter = 0;
                    }
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
                // Hit reaction. stateTimer 1 starts the 19-call window in which takeHazardHits
                // ignores further hits. An airborne hit keeps falling straight down at its current
                // speed; a grounded hit pushes back against facing by 3.
                case 11: {
                    this.stateTimer = 1;
                    if (this.velY != 0) {
                        this.velX = 0;
                        this.velY = Math.abs(this.velY);
                        break;
                    }
                    this.velX = -this.signedByFacing(3);
                    break;
                }
                case 14: {
                    this.ascending = true;
                    this.peaked = false;
                    // The death arc starts by moving 4 against facing and 3 upward. ascending lets
                    // applyGravity push velY further up before it peaks.
                    this.velX = -this.signedByFacing(4);
                    this.velY = -3;
                    break;
                }
                case 15: {
                    this.velY = 1;
                    break;
                }
                default: {
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
            }
            this.animId = state;
            // The variant row of formTable picks the frame set. A -1 entry would fall back to the
            // state number itself.
            short frameSet = this.lookupFrame(this.animId, this.variant);
            if (frameSet == -1) {
                frameSet = this.animId;
            }
            this.animFrames = ResourceLoader.drawBlocks[this.spriteSet][frameSet];
            // Resetting frameStep is what lets updateState's end-of-animation test start over for
            // the new state.
            this.frameStep = 0;
            this.frameId = this.animFrames[this.frameStep];
        }
    }

    public final byte lookupFrame(int state, int form) {
        // state must be 0 to 16 and form 0 to 2, matching formTable's shape.
        return formTable[form][state];
    }

    public final void moveToTarget() {
        // Only screen 5 moves the player. On other screens posX and posY stay put, whatever prevX
        // and prevY hold.
        if (Sprite2.game.screen != 5) {
            return;
        }
        this.applyGravity();
        this.moveByState();
        // Commits the proposed position built by updatePhysics, applyGravity and the axis moves as
        // the new real position.
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    public final void updateState() {
        // paint raises frameStep after each draw, so this test sees the frames run out. The switch
        // below picks the state that follows.
        if (this.frameStep >= this.animFrames.length) {
            this.frameStep = 0;
            switch (this.animId) {
                case 8: {
                    // The first ground attack chains into state 9 when a press was queued during
                    // it, and otherwise returns to state 0.
                    if (Player2.queuedAttack) {
                        this.setState((byte) 9);
                        Player2.queuedAttack = false;
                    } else {
                        this.setState((byte) 0);
                    }
                    if (!this.pendingChain) break;
                    this.chainCounter = 1;
                    this.pendingChain = false;
                    break;
                }
                case 16: {
                    // The air attack either chains into the ground attack state 9 or goes back to
                    // state 2, the state it was started from.
                    if (Player2.queuedAttack) {
                        this.setState((byte) 9);
                        Player2.queuedAttack = false;
                        break;
                    }
                    this.setState((byte) 2);
                    break;
                }
                case 9: {
                    if (Player2.queuedAttack) {
                        // State 9 chains into the last attack state 10, and 10 always ends in
                        // state 0.
                        this.setState((byte) 10);
                        Player2.queuedAttack = false;
                    } else {
                        this.setState((byte) 0);
                    }
                    if (!this.pendingChain) break;
                    this.chainCounter = 1;
                    this.pendingChain = false;
                    break;
                }
                case 10: {
                    this.setState((byte) 0);
                    this.pendingChain = false;
                    break;
                }
                case 13: {
                    this.setState((byte) 0);
                    break;
                }
                case 11: {
                    // The end of a hit reaction also allows casting again.
                    this.readyToCast = true;
                    this.setState((byte) 0);
                    break;
                }
                case 4: {
                    // After their frames run out, jump state 4 becomes fall state 15 and jump
                    // state 5 becomes fall state 3.
                    this.setState((byte) 15);
                    break;
                }
                case 5: {
                    this.setState((byte) 3);
                    break;
                }
                case 12: {
                    this.setState((byte) 0);
                    break;
                }
                case 14: {
                    this.setState((byte) 0);
                    this.visible = false;
                    Player2.dying = true;
                    this.readyToCast = true;
                    // A life is taken before the test. Example: with 1 life left stats[5] becomes
                    // 0, so subScreen switches to 1 with blinkIndex 75 and no respawn follows.
                    --stats[5];
                    if (stats[5] > 0) break;
                    Sprite2.game.setSubScreen((byte) 1);
                    Sprite2.game.blinkIndex = 75;
                }
            }
        }
        // frameId is read again here because a transition above may have loaded a new frame list.
        this.frameId = this.animFrames[this.frameStep];
        // Attack states check for hits on every frame of their animation, not only when they
        // start.
        if (this.animId == 8 || this.animId == 16 || this.animId == 9 || this.animId == 10) {
            this.interact();
        } else if (this.animId == 0) {
            if (this.chainCounter != 0) {
                this.chainCounter = this.chainCounter >= this.chainLimit ? 0 : ++this.chainCounter;
            }
            if (this.secondChainCounter != 0) {
                this.secondChainCounter = this.secondChainCounter >= this.secondChainLimit ? 0 : ++this.secondChainCounter;
            }
        } else if (this.animId == 13 && this.frameId == 20 && this.frameStep == 4) {
            switch (this.abilityIds[Sprite2.game.selectedSlotB]) {
                case 9: {
                    if (stats[9] < 10) break;
                    // Ability 9 sends a timed projectile at speed 15 from 30 pixels ahead and 17
                    // pixels above posX and posY. Its power is taken from bonuses row 1.
                    Enemy.obtainTimedEnemy(0, this.signedByFacing(15), this.bonuses[1][GameCanvas.selectedIndices[1]], this.posX + this.signedByFacing(30), this.posY - 17, 3, 0, Sprite2.game.playerShots, 0, this.facingBits);
                    stats[9] -= this.manaCosts[0];
                    this.readyToCast = true;
                    break;
                }
                case 11: {
                    if (stats[9] < 25) break;
                    // Ability 11 starts with horizontal speed 3 and vertical speed -15, from 10
                    // pixels ahead and 13 above.
                    Enemy.obtainEnemy(0, this.signedByFacing(3), -15, this.bonuses[1][GameCanvas.selectedIndices[1]], this.posX + this.signedByFacing(10), this.posY - 13, 3, 2, Sprite2.game.playerShots, 2);
                    stats[9] -= this.manaCosts[2];
                    this.readyToCast = true;
                    break;
                }
                case 10: {
                    if (stats[9] < 20) break;
                    Enemy.obtainTimedEnemy(0, this.signedByFacing(12), this.bonuses[1][GameCanvas.selectedIndices[1]], this.posX + this.signedByFacing(40), this.posY - 28, 3, 1, Sprite2.game.playerShots, 4, this.facingBits);
                    stats[9] -= this.manaCosts[1];
                }
            }
        }
        // During state 14 and while dying no collision pass runs. moveToTarget still runs, so the
        // arc set up by applyGravity keeps moving the player.
        if (this.animId != 14 && !Player2.dying) {
            this.updatePhysics();
        }
        this.moveToTarget();
    }

    public final boolean inRange() {
        // True when the tile at probe point 6 counts as support for the current vertical speed.
        // moveByState uses it to order the axes of a jump.
        int[] probe = this.getProbePoint(6);
        int tile = Sprite2.game.getTileFlags(probe[0], probe[1]);
        if (Creature.isSupportTile(tile, this.velY)) {
            return true;
        }
        return false;
    }

    public final void moveByState() {
        // Falling and airborne states resolve vertical motion first. Jump state 4 does so only
        // over a support tile, and all other states move horizontally first.
        switch (this.animId) {
            case 2:
            case 3:
            case 5:
            case 11:
            case 15: {
                this.moveVertical();
                this.moveHorizontal();
                break;
            }
            case 4: {
                if (this.inRange()) {
                    this.moveVertical();
                    this.moveHorizontal();
                    break;
                }
                this.moveHorizontal();
                this.moveVertical();
                break;
            }
            default: {
                this.moveHorizontal();
                this.moveVertical();
                break;
            }
        }
    }

    public final void moveHorizontal() {
        if (this.velX != 0) {
            // tryMove returns whether the move was blocked. A blocked walk ends in state 0 and a
            // blocked state 7 ends in state 2.
            boolean blocked = this.tryMove(0);
            if (blocked) {
                switch (this.animId) {
                    case 7: {
                        this.setState((byte) 2);
                        break;
                    }
                    case 1: {
                        this.setState((byte) 0);
                    }
                }
            }
            if (blocked) {
                // After a horizontal block, vertical motion runs again so the player still falls
                // or lands in the same frame.
                this.moveVertical();
            }
        } else {
            // With no horizontal speed, checkSurroundings snaps x against the tiles beside the
            // player.
            this.checkSurroundings(0);
        }
    }

    public final void moveVertical() {
        if (this.velY < 0) {
            boolean blocked = this.tryMove(1);
            if (blocked) {
                switch (this.animId) {
                    case 5:
                    case 4: {
                        // Hitting a ceiling during a jump sets velY to 1 so the player starts to
                        // fall at once.
                        this.velY = 1;
                    }
                }
                return;
            }
        } else if (this.velY > 0) {
            boolean blocked = this.tryMove(1);
            if (blocked) {
                switch (this.animId) {
                    case 7: {
                        this.setState((byte) 2);
                        return;
                    }
                    case 3:
                    case 5:
                    case 15:
                    case 4: {
                        // Landing from any fall or jump state returns the player to state 0, while
                        // state 7 returns to state 2.
                        this.setState((byte) 0);
                    }
                }
                return;
            }
        } else {
            // With no vertical speed, checkSurroundings decides whether the ground is gone and a
            // fall should start.
            this.checkSurroundings(1);
        }
    }

    public final void checkSurroundings(int axis) {
        if (axis == 0) {
            int row;
            // offset is the hit box half-extent plus its offset for the current state, read at
            // animId*2 in the box tables. Tiles are 16 pixels wide, so column*16 is a tile's left
            // edge.
            int offset = ResourceLoader.boxSizes[this.spriteSet][this.animId << 1] + ResourceLoader.boxOffsets[this.spriteSet][this.animId << 1];
            int firstRow = this.getProbePoint(2)[1];
            int lastRow = this.getProbePoint(3)[1];
            int column = this.getProbePoint(2)[0];
            // Scans rows between probe points 2 and 3 in probe point 2's column. Each row where
            // isEmptyTile is true sets prevX to that tile's left edge minus offset. Example:
            // column 10 and offset 6 give 154.
            for (row = firstRow; row <= lastRow; ++row) {
                int tile = Sprite2.game.getTileFlags(column, row);
                if (!Creature.isEmptyTile(tile)) continue;
                this.prevX = column * 16 - offset;
            }
            firstRow = this.getProbePoint(0)[1];
            lastRow = this.getProbePoint(1)[1];
            column = this.getProbePoint(0)[0];
            // The scan on the probe 0 and 1 side uses the tile's right edge plus offset and runs
            // last, so it wins over the first loop. Example: column 3 and offset 6 give 70.
            for (row = firstRow; row <= lastRow; ++row) {
                int tile = Sprite2.game.getTileFlags(column, row);
                if (!Creature.isEmptyTile(tile)) continue;
                this.prevX = (column + 1) * 16 + offset;
            }
        } else if (axis == 1) {
            switch (this.animId) {
                case 7:
                case 6:
                case 2:
                case 1:
                case 0: {
                    int[] probe = this.getProbePoint(5);
                    // A grounded state starts falling only if the downward move is not blocked and
                    // nothing else holds the player. That covers attachment, a slope, a walker, a
                    // hang, a carried potion and a flag 5 or -5 tile at probe point 5.
                    if (!this.tryMove(1) && !this.isAttached() && !Sprite2.game.onSlope && !this.isOnPlatform() && !this.isHanging() && !this.isCarrying()
                            && Sprite2.game.getTileFlags(probe[0], probe[1]) != 5 && Sprite2.game.getTileFlags(probe[0], probe[1]) != -5) {
                        this.setState((byte) 3);
                    }
                }
            }
            switch (this.animId) {
                case 2:
                case 0: {
                    int tile;
                    int[] probe = this.getProbePoint(6);
                    // In state 0 or 2, a support tile at probe point 6 while attached, with no
                    // flag 5 or -5, also starts state 3.
                    if ((tile = Sprite2.game.getTileFlags(probe[0], probe[1])) == 5 || tile == -5 || !Creature.isSupportTile(tile, this.velY) || !this.isAttached()) break;
                    this.setState((byte) 3);
                }
            }
        }
    }

    /**
     * Sets fall speed for states 3 and 15. Support one row below probe point 5 gives 6 and support
     * at the probe gives 4. Otherwise speed follows frameStep: 6, 8, 12, then 3 more per frame
     * while below 28, and values of 28 or more become 28. Example: 25 becomes 28, while 26 becomes
     * 29 and then 28.
     */
    public final void adjustVelocity() {
        int[] probe = this.getProbePoint(5);
        int belowRow = probe[1] + 1;
        int secondBelowRow = probe[1] + 2;
        int tile = Sprite2.game.getTileFlags(probe[0], probe[1]);
        int belowTile = Sprite2.game.getTileFlags(probe[0], belowRow);
        Sprite2.game.getTileFlags(probe[0], secondBelowRow);
        if (Creature.isSupportTile(belowTile, this.velY)) {
            this.velY = 6;
            return;
        }
        if (Creature.isSupportTile(tile, this.velY)) {
            this.velY = 4;
            return;
        }
        if (this.frameStep == 0) {
            this.velY = 6;
            return;
        }
        if (this.frameStep == 1) {
            this.velY = 8;
            return;
        }
        if (this.frameStep == 2) {
            this.velY = 12;
            return;
        }
        this.velY = this.velY >= 28 ? 28 : this.velY + 3;
    }

    public final void applyGravity() {
        switch (this.animId) {
            case 8:
            case 9:
            case 10: {
                // Attacks slow a rise by 6 per frame. A fall grows by 5, and any speed above 18 is
                // set to 18. Example: 14 becomes 19, then 18.
                if (this.velY < 0) {
                    this.velY += 6;
                } else if (this.velY > 0) {
                    this.velY = this.velY > 18 ? 18 : this.velY + 5;
                }
                break;
            }
            case 5:
            case 4: {
                // Jumps lose 1 of upward speed per frame, so a -13 jump rises for 13 frames before
                // velY reaches 0.
                ++this.velY;
                break;
            }
            case 15:
            case 3: {
                this.adjustVelocity();
                break;
            }
            case 14: {
                // Death arc trace: velY goes -3, -6, -9, -12. At -12 it has peaked, and the same
                // call adds 5 to give -7. It then goes -2 and 3, and stays at 3 since it is no
                // longer at or below 0.
                if (this.ascending) {
                    this.velY -= 3;
                    if (this.velY <= -10) {
                        this.peaked = true;
                        this.ascending = false;
                    }
                }
                if (this.peaked && this.velY <= 0) {
                    this.velY += 5;
                }
                // prevX and prevY are written here directly because updatePhysics, which normally
                // proposes them, does not run in state 14.
                this.prevX = this.posX + this.velX;
                this.prevY = this.posY + this.velY;
            }
        }
    }

    public final void setTargetState(int scene) {
        // Stores the scene as a byte and resets the game's selection index to 0.
        Sprite2.game.sceneId = (byte) scene;
        Sprite2.game.selectedIndex = 0;
    }

    public final void advanceScript() {
        ++this.scriptStep;
        // Once the steps run out, the level and sequence choose the ending. Most scripts just set
        // fadeComplete. One final script per level switches to subScreen 12, and sequence 23 in
        // levels 1, 3, 4 and 6 starts a follow-up script and stores it in pendingAction.
        if (this.scriptStep >= ResourceLoader.personFrames[this.sequence].length) {
            switch (Sprite2.game.levelId) {
                default: {
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 20: {
                    switch (this.sequence) {
                        case 40: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 18: {
                    switch (this.sequence) {
                        case 30: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 1: {
                    switch (this.sequence) {
                        case 32: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                        case 23: {
                            Sprite2.game.pendingAction = 32;
                            this.startScript(32);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 0: {
                    switch (this.sequence) {
                        case 21: {
                            Sprite2.game.fadeComplete = true;
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 15: {
                    switch (this.sequence) {
                        case 28: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 8: {
                    switch (this.sequence) {
                        case 26: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 6: {
                    switch (this.sequence) {
                        case 34: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                        case 23: {
                            Sprite2.game.pendingAction = 34;
                            this.startScript(34);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 13: {
                    switch (this.sequence) {
                        case 38: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 4: {
                    switch (this.sequence) {
                        case 24: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                        case 23: {
                            Sprite2.game.pendingAction = 24;
                            this.startScript(24);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 3: {
                    switch (this.sequence) {
                        case 1: {
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                        case 23: {
                            Sprite2.game.pendingAction = 1;
                            this.startScript(1);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                case 7: {
                    switch (this.sequence) {
                        case 41: {
                            Player2.targetId = 3;
                            Sprite2.game.setSubScreen((byte) 12);
                            return;
                        }
                    }
                    Sprite2.game.fadeComplete = true;
                    return;
                }
                // Level 11 has no own case, so it falls out of the switch into the sequence switch
                // that follows.
                case 11:
            }
            switch (this.sequence) {
                // Script 36 clears quest flag 8 and moves to the scene stored in targetId. Script
                // 23 raises quest flag 8 and returns to subScreen 2.
                case 36: {
                    ResourceLoader.questFlags[8] = 0;
                    this.setTargetState(Player2.targetId);
                    return;
                }
                case 23: {
                    ResourceLoader.questFlags[8] = 1;
                    Sprite2.game.subScreen = 2;
                    return;
                }
            }
            Sprite2.game.fadeComplete = true;
            return;
        }
        // stepData holds the whole current row: stepData[0] is the step code and later entries are
        // its arguments.
        this.stepData = ResourceLoader.personFrames[this.sequence][this.scriptStep];
        // Step codes: non-negative values are states and must lie within formTable's 0 to 16. Code
        // 4 may carry a duration in stepData[1], which isStepDone waits out. Code 61 is a wait
        // handled by checkScriptWait. Codes 100, 103, 104 and 105 start timer with
        // stepData[1] as the duration, and 101 sets facing. Code 102 saves the camera and locks
        // it until a 103 step sees it back.
        switch (this.stepData[0]) {
            case 4: {
                this.setState((byte) this.stepData[0]);
                if (this.stepData.length <= 1) return;
                // A duration makes isStepDone finish the step once timer passes timerLimit, even
                // if the player never returns to state 0.
                this.timer = 1;
                this.timerLimit = this.stepData[1];
                return;
            }
            case 13: {
                this.setState((byte) this.stepData[0]);
                return;
            }
            case 61: {
                return;
            }
            case 100: {
                this.timer = 1;
                this.timerLimit = this.stepData[1];
                return;
            }
            case 101: {
                // stepData[1] becomes the facing, so it must be 0 or 1.
                this.setFacingBits((byte) 0, (byte) this.stepData[1]);
                return;
            }
            case 102: {
                this.savedX = Sprite2.game.cameraX;
                this.savedY = Sprite2.game.cameraY;
                // The camera stays locked until a step 103 finds it back at savedX and savedY and
                // unlocks it in isStepDone.
                GameCanvas.cameraLocked = true;
                return;
            }
            case 103: {
                this.timer = 1;
                this.timerLimit = this.stepData[1];
                return;
            }
            case 104: {
                this.timer = 1;
                this.timerLimit = this.stepData[1];
                return;
            }
            case 105: {
                this.timer = 1;
                this.timerLimit = this.stepData[1];
                // Step 105 also sets fadeComplete right away, before its timer has run out.
                Sprite2.game.fadeComplete = true;
                return;
            }
            default: {
                if (this.stepData[0] >= 0) {
                    this.setState((byte) this.stepData[0]);
                    return;
                }
                // Negative entries open a dialog
                Sprite2.game.pendingIndex = Math.abs(this.stepData[0]) - 1;
                // Example: entry -3 gives pendingIndex 2, and stepData[1] becomes the dialog x.
                Sprite2.game.setSubScreen((byte) 5);
                // The dialog position is set after the subScreen change and before showDialog
                // opens the entry at pendingIndex.
                Sprite2.game.dialogX = this.stepData[1];
                Sprite2.game.showDialog(Sprite2.game.pendingIndex);
                break;
            }
        }
    }

    /**
     * Runs on attack frames. Hits enemies in the player attack box and opens at most one treasure per
     * attack, since attacks 8 and 10 clear actedThisFrame when they start. npc.index must be below
     * 5 to index usedFlags. In level 6 the treasure is marked in usedFlags and counted toward
     * checkAchievement id 6.
     */
    public final void interact() {
        Npc npc;
        int[] topBox = this.getPlayerAttackBox();
        // Every attack frame passes the same box to attackEnemies. The treasure check below reuses
        // it against the treasure list.
        Sprite2.game.attackEnemies(topBox);
        if (Sprite2.game.treasures != null && (npc = (Npc) Sprite2.game.findHit(topBox, Sprite2.game.treasures)) != null && this.actedThisFrame == 0 && this.usedFlags[npc.index] == -1) {
            if (Sprite2.game.levelId != 6) {
                // Outside level 6 the treasure also calls pushTile before toggling. In level 6 it
                // is instead recorded in usedFlags, so it can be opened only once.
                npc.pushTile();
            }
            npc.toggle();
            if (Sprite2.game.levelId == 6) {
                this.usedFlags[npc.index] = 0;
                ++ResourceLoader.questFlags[7];
            }
            ++this.actedThisFrame;
        }
    }

    public final void checkTileCollision() {
        if (ResourceLoader.slopes == null) {
            return;
        }
        // The loop stops at the first slope entry whose box contains prevX and prevY, whether or
        // not the player lands on it. Entries the player is outside of only apply the end-pinning
        // rule below.
        int hitIndex = -1;
        int surfaceY = 0;
        int tableIndex = 0;
        int i = 0;
        while (i < ResourceLoader.slopes.length) {
            // Each entry packs x (11 bits), y (11 bits), width (9 bits) and slope direction (1 bit)
            int left = ResourceLoader.slopes[i] >> 21 & 0x7FF;
            int top = ResourceLoader.slopes[i] >> 10 & 0x7FF;
            int width = ResourceLoader.slopes[i] >> 1 & 0x1FF;
            int height;
            switch (Sprite2.game.levelId) {
                case 0:
                case 1: {
                    tableIndex = 0;
                    height = 32;
                    break;
                }
                case 17:
                case 19: {
                    tableIndex = 1;
                    height = 34;
                    break;
                }
                default: {
                    // Other levels use square boxes, so height equals width and the surface rises
                    // one pixel per pixel across the box.
                    height = width;
                    break;
                }
            }
            int slope = ResourceLoader.slopes[i] & 1;
            // Outside this entry's box. If the player stood on this same entry last time
            // (slopeIndex matches and onSlope is still set) and is not rising, prevY is
            // pinned to the height of the end that was crossed. For slope 1 the right end is top +
            // height and the left end is top; slope 0 is the mirror image.
            if (this.prevX < left || this.prevX > left + width || this.prevY < top || this.prevY > top + height) {
                if (this.velY >= 0 && Sprite2.game.onSlope && this.slopeIndex == i) {
                    if (this.prevX > left + width) {
                        if (slope == 1) {
                            this.prevY = top + height;
                        } else {
                            this.prevY = top;
                        }
                    } else if (this.prevX < left) {
                        if (slope == 1) {
                            this.prevY = top;
                        } else {
                            this.prevY = top + height;
                        }
                    }
                }
                ++i;
                continue;
            }
            int offset;
            if (width == height) {
                offset = this.prevX - left;
            } else {
                offset = outlineTable[tableIndex][this.prevX - left];
            }
            // Example for a square box with left 100, top 200 and size 32, at prevX 110: offset is
            // 10, so slope 0 gives surfaceY 222 and slope 1 gives 210.
            surfaceY = slope == 0 ? top + height - offset : top + offset;
            boolean onSurface = false;
            // The landing band grows with motion. A falling player snaps from up to 28 pixels
            // above the surface, a moving one from up to 14 and a still one from up to 5. Example:
            // surfaceY 222 catches a fall at prevY 194 or lower on screen.
            if (this.velY > 0) {
                if (this.prevY >= surfaceY - 5) {
                    onSurface = true;
                }
                if (this.prevY >= surfaceY - 7) {
                    onSurface = true;
                }
                if (this.prevY >= surfaceY - 8) {
                    onSurface = true;
                }
                if (this.prevY >= surfaceY - 9) {
                    onSurface = true;
                }
                if (this.prevY >= surfaceY - 28) {
                    onSurface = true;
                }
            } else if (this.velX != 0) {
                if (this.prevY >= surfaceY - 13) {
                    onSurface = true;
                }
                if (this.prevY >= surfaceY - 14) {
                    onSurface = true;
                }
            } else if (this.prevY >= surfaceY - 5) {
                onSurface = true;
            }
            // Recording the entry in slopeIndex and raising onSlope is what lets a later
            // frame pin the player to this entry's end once it steps outside the box.
            if (onSurface) {
                hitIndex = i;
                this.slopeIndex = (byte) i;
                Sprite2.game.onSlope = true;
            }
            break;
        }
        if (hitIndex != -1) {
            // When not rising, a landing ends any fall or jump. Since state 0 sets velY to 0, the
            // snap to the surface below then takes place whenever velY is not negative.
            if ((this.animId == 3 || this.animId == 15 || this.animId == 4 || this.animId == 5) && this.velY >= 0) {
                this.setState((byte) 0);
            }
            if (this.animId != 4 && this.velY >= 0) {
                this.prevY = surfaceY;
                return;
            }
        } else {
            // Leaving every slope box clears slopeIndex and onSlope, which also ends the
            // end-pinning rule.
            this.slopeIndex = -1;
            Sprite2.game.onSlope = false;
        }
    }

    /**
     * Proposes prevX and prevY from velocity, then lets each collision pass overwrite them. Later
     * passes win, so this order decides which correction applies when several touch in the same
     * frame. preMoveX keeps the pre-move x for isStepDone's crossing test.
     */
    public final void updatePhysics() {
        this.prevX = this.posX + this.velX;
        this.prevY = this.posY + this.velY;
        this.preMoveX = this.posX;
        this.checkGoalTile();
        this.checkNpcInteraction();
        this.collectPickups();
        this.updateParticles();
        this.alignToTarget();
        this.tryAttach();
        this.checkTileCollision();
        this.checkLedges();
        this.handleHanging();
        this.checkPlatformCollisions();
        this.takeHazardHits();
        this.handleEventTile();
        Sprite2.game.hitsWall(this.getHitBox(true));
        this.checkSpecialTile();
        this.handleBonusAction();
    }

    private void handleBonusAction() {
        // While subScreen is 2 and stageFlag is set, the outer hit box is passed to checkTriggers.
        if (Sprite2.game.subScreen == 2 && Sprite2.game.stageFlag && Sprite2.game.subScreen != 10) {
            Sprite2.game.checkTriggers(this.getHitBox(true));
        }
    }

    private void checkSpecialTile() {
        // Touching a stage zone only raises floatTextPending for the game to act on.
        if (Sprite2.game.hitsStageZone(this.getHitBox(true))) {
            Sprite2.game.floatTextPending = true;
        }
    }

    /**
     * Quest state in questStates: 0 runs the quest script from questTable column 6 and moves
     * to 1. State 2, set by checkGoalTile, reruns the column 11 script on each contact. State 1
     * does nothing here.
     */
    private void handleEventTile() {
        if (Sprite2.game.subScreen == 2 && Sprite2.game.wipeHeight == 164 && Sprite2.game.overlaps(this.getHitBox(true), Sprite2.game.getQuestZone())) {
            if (Sprite2.data.questStates[Sprite2.game.questIndex] == 0) {
                Sprite2.game.pendingAction = (byte) ResourceLoader.questTable[Sprite2.game.questIndex][6];
                // scriptZone from column 12 is the zone that a step 102 waits to see in view
                // through inZone.
                Sprite2.game.scriptZone = (byte) ResourceLoader.questTable[Sprite2.game.questIndex][12];
                Sprite2.data.questStates[Sprite2.game.questIndex] = 1;
                this.startScript(Sprite2.game.pendingAction);
            } else if (Sprite2.data.questStates[Sprite2.game.questIndex] == 2) {
                Sprite2.game.pendingAction = (byte) ResourceLoader.questTable[Sprite2.game.questIndex][11];
                this.startScript(Sprite2.game.pendingAction);
            }
        }
    }

    /**
     * Hazard contact, skipped during hit immunity (stateTimer nonzero) and in state 14. The
     * hazardDamage row picks the source: enemy shots, crystals, path movers in animation 2 or 7, or
     * hazards. The column is the save slot, so saveSlot must be 0 to 2. Several sources can hit in
     * one frame, and each applies its own damage.
     */
    private void takeHazardHits() {
        if (this.stateTimer == 0 && this.animId != 14) {
            // Enemy shots and traps are tested against the outer hit box, while crystals and
            // moving blocks use the inner box from getHitBox(false).
            int[] hitBox = this.getHitBox(true);
            if (Sprite2.game.findHit(hitBox, Sprite2.game.enemyShots) != null) {
                this.applyHit(this.hazardDamage[0][Sprite2.game.saveSlot]);
            }
            if (Sprite2.game.crystals != null) {
                int[] innerBox = this.getHitBox(false);
                Npc npc = (Npc) Sprite2.game.findHit(innerBox, Sprite2.game.crystals);
                if (npc != null) {
                    this.applyHit(this.hazardDamage[1][Sprite2.game.saveSlot]);
                }
            }
            if (Sprite2.game.movingBlocks != null) {
                PathMover pathMover;
                if ((pathMover = (PathMover) Sprite2.game.findHit(this.getHitBox(false), Sprite2.game.movingBlocks)) != null && (pathMover.animId == 2 || pathMover.animId == 7)) {
                    this.applyHit(this.hazardDamage[2][Sprite2.game.saveSlot]);
                }
            }
            if (Sprite2.game.trapBoxes != null) {
                if (Sprite2.game.findHit(hitBox, Sprite2.game.trapBoxes) != null) {
                    this.applyHit(this.hazardDamage[3][Sprite2.game.saveSlot]);
                }
            }
        }
    }

    private void checkPlatformCollisions() {
        if (Sprite2.game.potions != null) {
            int i;
            for (i = 0; i < Sprite2.game.potions.length; ++i) {
                // A landing needs the player to be falling, the outer box to touch the potion but
                // not the inner box, and posY to be at or above the potion's top. The top is posY
                // minus height. If several qualify, the last one in the array wins.
                if (this.velY <= 0 || Sprite2.rectsIntersect(Sprite2.game.potions[i].getBounds(), this.getHitBox(false)) || !Sprite2.rectsIntersect(Sprite2.game.potions[i].getBounds(), this.getHitBox(true)) || this.posY > Sprite2.game.potions[i].posY - Sprite2.game.potions[i].height) continue;
                this.carried = Sprite2.game.potions[i];
                this.setState((byte) 0);
                // The player rests 8 pixels below the potion's top, and setOwner lets the potion
                // know who is on it.
                this.prevY = Sprite2.game.potions[i].posY - Sprite2.game.potions[i].height + 8;
                Sprite2.game.potions[i].setOwner(this);
            }
            if (this.carried != null && !Sprite2.rectsIntersect(this.getHitBox(true), this.carried.getBounds())) {
                this.carried = null;
            }
            for (i = 0; i < Sprite2.game.potions.length; ++i) {
                if (this.carried != null || !Sprite2.rectsIntersect(Sprite2.game.potions[i].getBounds(), this.getHitBox(true)) || Sprite2.game.potions[i].equals(Sprite2.game.potions)) continue;
                // When not standing on a potion, touching one pushes the player out to 10 pixels
                // beyond its half width. Example: potion at 100 with width 20 and player at 90
                // gives prevX 80. A walk into it ends in state 0.
                if (this.posX < Sprite2.game.potions[i].posX) {
                    this.prevX = Sprite2.game.potions[i].posX - Sprite2.game.potions[i].width / 2 - 10;
                } else if (this.posX > Sprite2.game.potions[i].posX) {
                    this.prevX = Sprite2.game.potions[i].posX + Sprite2.game.potions[i].width / 2 + 10;
                }
                if (this.animId != 1) continue;
                this.setState((byte) 0);
            }
        }
    }

    /**
     * Attaches to a hang zone touched from at or above its posY, ending any fall or jump, and
     * detaches once getHitBox(false) leaves it. hangOn and releaseHang keep the mover's
     * back-reference in step with hangingOn.
     */
    private void handleHanging() {
        PathMover pathMover;
        if (Sprite2.game.fallingBlocks != null) {
            if (!this.isHanging()) {
                // Only a player at or above the mover's posY attaches. Touching it from below does
                // nothing.
                if ((pathMover = (PathMover) Sprite2.game.findHit(this.getHitBox(true), Sprite2.game.fallingBlocks)) != null && this.posY <= pathMover.posY) {
                    this.hangOn(pathMover);
                    if (this.animId == 3 || this.animId == 15 || this.animId == 4 || this.animId == 5) {
                        this.setState((byte) 0);
                    }
                }
            } else if (!Sprite2.rectsIntersect(this.getHitBox(false), this.hangingOn.getBounds())) {
                this.releaseHang();
            }
        }
    }

    private void checkLedges() {
        if (Sprite2.game.decorations != null) {
            Walker walker;
            Walker[] walkers = Sprite2.game.decorations;
            int count = 0;
            walker = null;
            for (int i = 0; i < walkers.length; ++i) {
                // First pass: a falling player whose outer box touches a walker's top but whose
                // inner box does not lands on it. If several qualify, the last one wins.
                if (this.velY <= 0 || Sprite2.rectsIntersect(walkers[i].getBounds(), this.getHitBox(false)) || !Sprite2.rectsIntersect(walkers[i].getBounds(), this.getHitBox(true)) || this.posY > walkers[i].posY - walkers[i].height) continue;
                walker = walkers[i];
                ++count;
            }
            if (count != 0) {
                this.setState((byte) 0);
                this.walkerBelow = walker;
                // The player stands 1 pixel below the walker's top. The second pass relies on this
                // exact offset to recognise a player already standing on it.
                this.prevY = walker.posY - walker.height + 1;
                count = 0;
            }
            if (this.walkerBelow != null && !Sprite2.rectsIntersect(this.getHitBox(true), this.walkerBelow.getBounds())) {
                this.walkerBelow = null;
            }
            for (int i = 0; i < walkers.length; ++i) {
                // Second pass: in states 1, 6 or 7, a player exactly at a walker's standing height
                // stays attached to it and keeps that height.
                if (!Sprite2.rectsIntersect(walkers[i].getBounds(), this.getHitBox(true)) || this.posY != walkers[i].posY - walkers[i].height + 1 || this.animId != 7 && this.animId != 1 && this.animId != 6) continue;
                walker = walkers[i];
                ++count;
            }
            if (count != 0) {
                this.walkerBelow = walker;
                this.prevY = walker.posY - walker.height + 1;
            }
            for (int i = 0; i < walkers.length; ++i) {
                // Third pass: every other touched walker pushes the player out sideways. A walk
                // into it switches to state 6 when moveFlags bit 2 is set and to state 0
                // otherwise.
                if (!Sprite2.rectsIntersect(walkers[i].getBounds(), this.getHitBox(true)) || walkers[i].equals(this.walkerBelow)) continue;
                if (this.animId != 6) {
                    if (this.posX < walkers[i].posX) {
                        this.prevX = walkers[i].posX - walkers[i].width / 2 - 10;
                    } else if (this.posX > walkers[i].posX) {
                        this.prevX = walkers[i].posX + walkers[i].width / 2 + 10;
                    }
                    if (this.animId != 1 || !walkers[i].overlaps(this.getHitBox(true))) continue;
                    if ((moveFlags & 4) != 0) {
                        this.setState((byte) 6);
                        continue;
                    }
                    this.setState((byte) 0);
                    continue;
                }
                if (this.animId != 6 || !walkers[i].overlaps(this.getHitBox(true))) continue;
                // In state 6 the player is placed against the walker with 3 pixels of overlap. The
                // walker is moved by velX only while the player faces it.
                if (this.getFacing((byte) 0) == 1 && this.posX < walkers[i].posX) {
                    this.prevX = walkers[i].posX - walkers[i].width / 2 - (ResourceLoader.boxSizes[this.spriteSet][this.animId * 2] + ResourceLoader.boxOffsets[this.spriteSet][this.animId * 2]) + 3;
                } else if (this.getFacing((byte) 0) == 0 && this.posX > walkers[i].posX) {
                    this.prevX = walkers[i].posX + walkers[i].width / 2 + (ResourceLoader.boxSizes[this.spriteSet][this.animId * 2] + ResourceLoader.boxOffsets[this.spriteSet][this.animId * 2]) - 3;
                }
                if (this.posX < walkers[i].posX && this.getFacing((byte) 0) == 1 || this.posX > walkers[i].posX && this.getFacing((byte) 0) == 0) {
                    walkers[i].moveHorizontal(this.velX);
                }
            }
        }
    }

    private void alignToTarget() {
        Sprite2 wall;
        if (Sprite2.game.platforms != null && (wall = (Sprite) Sprite2.game.findHit(this.getHitBox(true), Sprite2.game.platforms)) != null) {
            // Touching a platform sets the player against its near side: standing still or moving
            // right uses the left edge, and moving left the right edge. Example: wall posX 200
            // with box extent 8 gives prevX 192. A walk ends in state 0 and state 7 in state 2.
            if (this.velX >= 0) {
                this.prevX = wall.posX - (ResourceLoader.boxSizes[this.spriteSet][this.animId * 2] + ResourceLoader.boxOffsets[this.spriteSet][this.animId * 2]);
            } else if (this.velX < 0) {
                this.prevX = wall.posX + wall.width + (ResourceLoader.boxSizes[this.spriteSet][this.animId * 2] + ResourceLoader.boxOffsets[this.spriteSet][this.animId * 2]);
            }
            if (this.animId == 1) {
                this.setState((byte) 0);
            }
            if (this.animId == 7) {
                this.setState((byte) 2);
            }
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        this.drawSprite(graphics);
        // This is the only place frameStep advances. Animations therefore freeze outside
        // subScreens 2 and 4 or while hitFrameId is not -1, and updateState's transitions wait
        // with them.
        if ((Sprite2.game.subScreen == 2 || Sprite2.game.subScreen == 4) && this.hitFrameId == -1) {
            ++this.frameStep;
        }
    }

    public final void drawSprite(Graphics g) {
        // -1 in boxIndex means the state has no overlay. A negative overlaySteps entry skips
        // drawing for that frame.
        byte b1 = ResourceLoader.boxIndex[this.variant][this.animId];
        if (b1 == -1) return;

        short[] buffer = new short[4];
        byte b2 = ResourceLoader.overlaySteps[this.variant][b1][this.frameStep];
        if (b2 < 0) return;

        short[] layerData = ResourceLoader.drawFrames[this.variant][b2];
        // Each layer takes 4 shorts: image index, 1-based source rectangle index, x offset and y
        // offset. The signs of the first two choose the quadrant through quadrantOf.
        int segmentCount = layerData.length / 4;

        for (int j = 0; j < segmentCount; j++) {
            int base = j * 4;
            int dir = Math.abs(layerData[base + 1]);
            int srcOffset = (dir - 1) * 4;

            // Copy the layer's source rectangle into buffer
            for (int k = 0; k < 4; k++) {
                buffer[k] = ResourceLoader.sizeTable[this.spriteSet][srcOffset + k];
            }

            // Determine X/Y based on facing
            int screenX;
            if (this.getFacing((byte) 0) == 1) {
                screenX = this.posX + layerData[base + 2] - Sprite2.game.cameraX;
            } else {
                // Mirroring measures the layer from the other side and subtracts the source width
                // buffer[2]. Example: posX 100, x offset 5, width 12 and camera 0 give 83 when
                // facing 0, and 105 when facing 1.
                screenX = this.posX - layerData[base + 2] - buffer[2] - Sprite2.game.cameraX;
            }

            int spriteX = screenX;
            int spriteY = this.posY + layerData[base + 3] - Sprite2.game.cameraY;

            // Determine which image region is used
            byte slot = Sprite2.quadrantOf(layerData[base], layerData[base + 1]);
            this.image = Sprite2.game.itemSprite[Math.abs(layerData[base])];

            // Paint (flip if needed)
            if (this.getFacing((byte) 0) == 1) {
                ResourceLoader.drawSprite(g, buffer, spriteX, spriteY, slot, this.image);
            } else {
                ResourceLoader.drawSpriteFlipped(g, buffer, spriteX, spriteY, slot, this.image);
            }
        }
    }

    private void updateParticles() {
        Prize prize;
        if (Sprite2.game.particles != null && (prize = (Prize) Sprite2.game.findHit(this.getHitBox(false), Sprite2.game.particles)) != null) {
            // A prize heals 10, capped at maxHealth. Example: health 45 of 50 becomes 50. The
            // prize is used up even at full health.
            if (this.health != this.maxHealth) {
                this.health += 10;
                if (this.health >= this.maxHealth) {
                    this.health = this.maxHealth;
                }
            }
            prize.deactivate();
        }
    }

    private void collectPickups() {
        Npc npc;
        // npc.phase is set to flagOn after the effect, so each gate pickup acts only once until
        // its phase changes again.
        if (Sprite2.game.gates != null && (npc = (Npc) Sprite2.game.findHit(this.getHitBox(true), Sprite2.game.gates)) != null && npc.phase != npc.flagOn) {
            switch (npc.animId) {
                case 0: {
                    ++stats[1];
                    if (stats[1] >= 1) {
                        ++stats[5];
                        this.popupKind = 1;
                        this.popupTextIndex = this.popupKind;
                        stats[1] = 0;
                    }
                    Bullet.spawnBullet(npc.posX + npc.width, npc.posY + 10 + npc.height, 1, 12, 0);
                    break;
                }
                case 1: {
                    // The upgrade fires on the pickup that finds stats[0] already at the
                    // threshold. Example: threshold 49 gives upgrade after 49 counting pickups, on
                    // the 50th. stats[6] then becomes 1 and maxHealth 55.
                    if (stats[0] >= this.thresholds[Sprite2.game.saveSlot]) {
                        ++stats[6];
                        this.popupKind = 0;
                        this.popupTextIndex = this.popupKind;
                        this.maxHealth = (short) (50 + stats[6] * 5);
                        stats[0] = 0;
                    } else {
                        ++stats[0];
                    }
                    Bullet.spawnBullet(npc.posX + npc.width, npc.posY + 10 + npc.height, 1, 12, 0);
                    break;
                }
                case 2: {
                    // This kind is switched off and counted in questFlags[2], which achievement 2
                    // needs at 2 or more.
                    npc.active = false;
                    ++ResourceLoader.questFlags[2];
                    Bullet.spawnBullet(npc.posX, npc.posY + npc.height, 1, 12, 0);
                }
            }
            npc.phase = npc.flagOn;
        }
    }

    /**
     * Quest completion: the first projectile's kind must have an orderTable entry and its
     * achievement must pass. The quest then moves to state 2, the projectile returns to homeX/homeY, and
     * the script from questTable column 10 runs. targetId comes from column 13, for script
     * 36's setTargetState.
     */
    private void checkGoalTile() {
        if (Sprite2.game.subScreen == 2) {
            if (Sprite2.game.levelId == 7) {
                // Goal counter 10 grows by one on every physics frame in level 7.
                ++ResourceLoader.goalCounters[10];
            }
            if (Sprite2.game.projectiles != null && ResourceLoader.pickupData != null && Sprite2.game.projectiles[0] != null && ResourceLoader.orderTable[Sprite2.game.projectiles[0].subKind] != -1 && this.checkAchievement(Sprite2.game.projectiles[0].subKind)) {
                Sprite2.data.questStates[Sprite2.game.questIndex] = 2;
                // The save progress entry after the quest's own index is cleared for the current
                // save slot.
                GameCanvas.saveProgress[Sprite2.game.saveSlot][Sprite2.game.questIndex + 1] = 0;
                Sprite2.game.projectiles[0].posX = Sprite2.game.projectiles[0].homeX;
                Sprite2.game.projectiles[0].posY = Sprite2.game.projectiles[0].homeY;
                Sprite2.game.pendingAction = (byte) ResourceLoader.questTable[Sprite2.game.questIndex][10];
                Player2.targetId = (byte) ResourceLoader.questTable[Sprite2.game.questIndex][13];
                this.startScript(Sprite2.game.pendingAction);
            }
        }
    }

    /**
     * Stores slot in the first free (-1) entry of orderTable and clears its questsDone mark. A full
     * table leaves everything unchanged, and a slot already listed is stored again.
     */
    public final void allocateSlot(int slot) {
        for (int i = 0; i < ResourceLoader.orderTable.length; ++i) {
            if (ResourceLoader.orderTable[i] != -1) continue;
            ResourceLoader.orderTable[i] = (byte) slot;
            ResourceLoader.questsDone[slot] = 0;
            return;
        }
    }

    /**
     * Each case tests a gate in questFlags. Once the gate passes it is cleared and true is
     * returned, whether or not the reward was earned. The reward goalTable[id][1] is granted only
     * if the counter in goalCounters meets goalTable[id][0]: at least that value for ids 0, 3 and
     * 8, at most for 1, 2, 4, 5, 6 and 9, and exactly for 7. A granted reward resets its counter
     * and marks rewardFlags for the save slot.
     */
    public final boolean checkAchievement(int id) {
        switch (id) {
            default: {
                return false;
            }
            // Reward: adds goalTable[8][1] to the cast power in bonuses[1][2]. The counter must be
            // at least the target.
            case 8: {
                if (ResourceLoader.questFlags[9] == 1) {
                    if (ResourceLoader.goalCounters[8] >= ResourceLoader.goalTable[id][0]) {
                        this.bonuses[1][2] += ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[8] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[9] = 0;
                    return true;
                }
                return false;
            }
            case 6: {
                // This counter also grows on every call, in addition to damage taken in levels 5
                // and 6. The gate needs five level 6 treasures counted in questFlags[7].
                ++ResourceLoader.goalCounters[6];
                if (ResourceLoader.questFlags[7] >= 5) {
                    if (ResourceLoader.goalCounters[6] <= ResourceLoader.goalTable[id][0]) {
                        this.regenBonus[0] = ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[6] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[7] = 0;
                    return true;
                }
                return false;
            }
            case 5: {
                // goalCounters[5] is set to 1 by every cast attempt, so with a hypothetical target
                // of 0, only finishing without casting earns the faster mana regeneration.
                if (ResourceLoader.questFlags[6] >= 4) {
                    if (ResourceLoader.goalCounters[5] <= ResourceLoader.goalTable[id][0]) {
                        this.regenBonus[1] = ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[5] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[6] = 0;
                    return true;
                }
                return false;
            }
            case 4: {
                if (ResourceLoader.questFlags[5] == 1) {
                    if (ResourceLoader.goalCounters[4] <= ResourceLoader.goalTable[id][0]) {
                        // Reward: raises the damage reduction that takeDamage reads through
                        // getCoins. The counter is raised by damage taken in levels 17 and 18.
                        stats[12] += ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[4] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[5] = 0;
                    return true;
                }
                return false;
            }
            case 10: {
                // Id 10 only counts its calls and never passes.
                ++ResourceLoader.goalCounters[10];
                return false;
            }
            case 2: {
                ++ResourceLoader.goalCounters[2];
                // Needs at least two kind 2 gate pickups and questFlags[3] at 1. The counter grows
                // on every call, as for id 6.
                if (ResourceLoader.questFlags[2] >= 2 && ResourceLoader.questFlags[3] == 1) {
                    if (ResourceLoader.goalCounters[2] <= ResourceLoader.goalTable[id][0]) {
                        this.regenBonus[0] = ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[2] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[2] = 0;
                    return true;
                }
                return false;
            }
            case 9: {
                if (ResourceLoader.questFlags[10] == 1) {
                    if (ResourceLoader.goalCounters[9] <= ResourceLoader.goalTable[id][0]) {
                        // Reward: lowers the mana cost of slot 1. The counter is raised by damage
                        // taken in level 19.
                        this.manaCosts[1] -= ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[9] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[10] = 0;
                    return true;
                }
                return false;
            }
            case 1: {
                if (ResourceLoader.questFlags[1] >= 4) {
                    // Reward: raises maxHealth. The counter is set to 1 by any damage in level 4,
                    // so with a target of 0 one hit loses the reward.
                    if (ResourceLoader.goalCounters[1] <= ResourceLoader.goalTable[id][0]) {
                        this.maxHealth += ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[1] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[1] = 0;
                    return true;
                }
                return false;
            }
            case 0: {
                if (ResourceLoader.questFlags[0] == 1) {
                    if (ResourceLoader.goalCounters[0] >= ResourceLoader.goalTable[id][0]) {
                        this.bonuses[1][0] += ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[0] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[0] = 0;
                    return true;
                }
                return false;
            }
            case 3: {
                if (ResourceLoader.questFlags[4] == 1) {
                    if (ResourceLoader.goalCounters[3] >= ResourceLoader.goalTable[id][0]) {
                        // Reward: adds to the cast power of the currently selected entry in
                        // bonuses row 1.
                        this.bonuses[1][GameCanvas.selectedIndices[1]] += ResourceLoader.goalTable[id][1];
                        ResourceLoader.goalCounters[3] = 0;
                        this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
                    }
                    ResourceLoader.questFlags[4] = 0;
                    return true;
                }
                return false;
            }
            case 7:
        }
        // Id 7, reached by falling out of the switch: the gate is questFlags[8], raised by script
        // 23. The reward lowers the slot 0 mana cost and raises all three defense bonuses by the
        // same amount.
        if (ResourceLoader.questFlags[8] == 1) {
            if (ResourceLoader.goalCounters[7] == ResourceLoader.goalTable[id][0]) {
                this.manaCosts[0] -= ResourceLoader.goalTable[id][1];
                this.bonuses[0][0] += ResourceLoader.goalTable[id][1];
                this.bonuses[0][1] += ResourceLoader.goalTable[id][1];
                this.bonuses[0][2] += ResourceLoader.goalTable[id][1];
                ResourceLoader.goalCounters[7] = 0;
                this.rewardFlags[Sprite2.game.saveSlot][id] = 0;
            }
            ResourceLoader.questFlags[8] = 0;
            return true;
        }
        return false;
    }

    /**
     * Contact with a pickup while not jumping or falling. First contact with an unlisted kind
     * shows the firstDialog dialogs and records the kind with allocateSlot. Later contacts before
     * completion show waitDialog, or doneDialog when checkAchievement now passes. A pass also sets
     * questsDone to 1, so the kind is not handled again.
     */
    private void checkNpcInteraction() {
        Pickup pickup;
        // Pickups are ignored during jumps and falls (states 3, 4 and 15). A matching pickup must
        // also be active.
        if (Sprite2.game.projectiles != null && this.animId != 4 && this.animId != 3 && this.animId != 15 && (pickup = Sprite2.game.findPickup(this.getHitBox(true), this.getHitBox(false))) != null && pickup.active) {
            byte kind = pickup.subKind;
            if (!Sprite2.game.isUnlocked(kind)) {
                this.dialogIds = ResourceLoader.dialogSets[pickup.firstDialog];
                Sprite2.game.showDialog(this.dialogIds[this.dialogPage]);
                this.allocateSlot(kind);
                // subScreen 3 stops update from running, so the player stays frozen in state 0
                // while the dialog is open.
                Sprite2.game.setSubScreen((byte) 3);
                this.setState((byte) 0);
                return;
            }
            if (ResourceLoader.questsDone[kind] != 1) {
                this.dialogIds = ResourceLoader.dialogSets[pickup.waitDialog];
                if (this.checkAchievement(kind)) {
                    this.dialogIds = ResourceLoader.dialogSets[pickup.doneDialog];
                    // Completion sets the pickup's switch state to -1 and marks the kind done, so
                    // this branch is skipped from then on.
                    Sprite2.game.setSwitchState(pickup.kind, -1);
                    ResourceLoader.questsDone[kind] = 1;
                }
                Sprite2.game.showDialog(this.dialogIds[this.dialogPage]);
                Sprite2.game.setSubScreen((byte) 3);
                this.setState((byte) 0);
            }
        }
    }

    public final void regenerate() {
        if (Sprite2.game.subScreen == 2) {
            // The post-increment means mana rises on the 31st call when regenBonus[1] is 0. Each
            // gain is 4, capped at stats[10]. Example: 98 of 100 becomes 100.
            if (this.regenTimer++ >= 30 - this.regenBonus[1]) {
                stats[9] = (byte) (stats[9] + 4 >= stats[10] ? stats[10] : stats[9] + 4);
                this.regenTimer = 0;
            }
            // Health regains 1 every 201 calls less regenBonus[0], never beyond maxHealth.
            if (this.healTimer++ >= 200 - this.regenBonus[0]) {
                this.health = (short) (this.health >= this.maxHealth ? (int) this.maxHealth : this.health + 1);
                this.healTimer = 0;
            }
        }
    }

    public final boolean isRepeat(int action) {
        // Action 0 never counts as a repeat, so it never blocks the repeat-guarded branches.
        if (this.lastAction == action && action != 0) {
            return true;
        }
        return false;
    }

    public final int getDefense(int index) {
        // Example: base stats[11] 8 and bonuses[0][1] 3 give defense 19.
        return 2 * stats[11] + this.bonuses[0][index];
    }

    public final int getCoins() {
        // Returns stats[12], which takeDamage subtracts from every hit.
        return stats[12];
    }

    /**
     * Reports whether the current script step in stepData has finished, so the script can
     * advance.
     */
    public final boolean isStepDone() {
        switch (this.stepData[0]) {
            default: {
                // Negative codes are dialog steps and finish at once. Other state steps finish on
                // the last frame of their animation.
                if (this.stepData[0] < 0) {
                    return true;
                }
                if (this.frameStep < this.animFrames.length - 1) break;
                return true;
            }
            case 1: {
                // Walk-to step: stepData[1] is a target x. The step is done when x is reached
                // exactly, or when the last move jumped over it, seen as preMoveX and posX lying on
                // opposite sides. Example: preMoveX 95, posX 103, target 100 gives -5 * 3 < 0, so
                // posX snaps to 100.
                short target = this.stepData[1];
                if (this.posX == target) {
                    this.setState((byte) 0);
                    return true;
                }
                if (this.preMoveX < target && this.getFacing((byte) 0) != 1) {
                    this.setFacingBits((byte) 0, (byte) 1);
                } else if (this.preMoveX > target && this.getFacing((byte) 0) != 0) {
                    this.setFacingBits((byte) 0, (byte) 0);
                }
                this.velX = this.signedByFacing(this.velX);
                if (this.animId == 0) {
                    // A walk-to step started from state 0 switches to walking, so the player moves
                    // toward the target on following frames.
                    this.setState((byte) 1);
                }
                if (!((this.preMoveX - target) * (this.posX - target) < 0)) break;
                this.posX = this.stepData[1];
                this.setState((byte) 0);
                return true;
            }
            case 3:
            case 4:
            case 5:
            case 15: {
                // Movement steps finish when the player is back in state 0, or once timer
                // passes the step's optional duration.
                if (this.animId == 0) {
                    return true;
                }
                if (this.stepData.length <= 1 || this.timer <= this.timerLimit) break;
                return true;
            }
            case 100: {
                if (this.timer <= this.timerLimit) break;
                return true;
            }
            case 103: {
                // Step 103 waits until the camera is back at the position saved by step 102, then
                // unlocks it.
                if (Sprite2.game.cameraX != this.savedX || Sprite2.game.cameraY != this.savedY) break;
                GameCanvas.cameraLocked = false;
                return true;
            }
            case 105:
            case 104: {
                if (this.timer <= this.timerLimit) break;
                return true;
            }
            case 102: {
                // Step 102 finishes once the scriptZone rectangle overlaps the view.
                if (!this.inZone(Sprite2.game.scriptZone)) break;
                return true;
            }
            case 61: {
                // Step 61 never finishes here. checkScriptWait advances or replaces the script
                // itself.
                return false;
            }
        }
        return false;
    }

    public final void releaseHang() {
        // hangingOn must not be null here, since the mover's back-reference is cleared through it.
        this.hangingOn.mover = null;
        this.hangingOn = null;
    }

    public final boolean isHanging() {
        if (this.hangingOn != null) {
            return true;
        }
        return false;
    }

    public final void hangOn(PathMover pathMover) {
        this.hangingOn = pathMover;
        // Sets both sides of the link so the mover also knows this player hangs on it.
        pathMover.mover = this;
    }

    public final void takeDamage(int damage) {
        // The reduction is subtracted first, and each hit costs at least 1. Example: damage 7 with
        // reduction 3 costs 4, and damage 5 with reduction 6 costs 1.
        int remaining = damage - this.getCoins();
        // Damage in some levels feeds the goal counters that checkAchievement compares for ids 1,
        // 4, 6 and 9.
        switch (Sprite2.game.levelId) {
            case 4: {
                ResourceLoader.goalCounters[1] = 1;
                break;
            }
            case 5:
            case 6: {
                ++ResourceLoader.goalCounters[6];
                break;
            }
            case 17:
            case 18: {
                ++ResourceLoader.goalCounters[4];
                break;
            }
            case 19: {
                ++ResourceLoader.goalCounters[9];
                break;
            }
            default: {
                break;
            }
        }
        if (remaining > 0) {
            this.health -= remaining;
        } else {
            --this.health;
        }
        if (this.health <= 0) {
            // stateTimer 0 cancels the immunity window that state 11 opened, since the death arc
            // replaces the hit reaction.
            this.setState((byte) 14);
            this.stateTimer = 0;
        }
    }

    public final boolean isOnPlatform() {
        if (this.walkerBelow != null) {
            return true;
        }
        return false;
    }

    public final boolean isCarrying() {
        if (this.carried != null) {
            return true;
        }
        return false;
    }

    /**
     * Copies zoneRects[zone] into a 4-value rectangle, so rows must hold at most 4 values, then
     * tests it against the view.
     */
    public final boolean inZone(int zone) {
        int[] rect = new int[4];
        for (int i = 0; i < ResourceLoader.zoneRects[zone].length; ++i) {
            rect[i] = ResourceLoader.zoneRects[zone][i];
        }
        if (Sprite2.rectsIntersect(Sprite2.game.getViewRect(), rect)) {
            return true;
        }
        return false;
    }

    /**
     * Cutscene effects keyed by script and event and timed on timer. Usually an effect spawns
     * at tick 3 and the first projectile appears at 9. A second event spawns an effect and records
     * the projectile's kind at 15, then hides it at 21. Every branch needs projectiles[0] to
     * exist.
     */
    public final void animate(int eventId) {
        switch (this.sequence) {
            // Case-by-case effects for each sequence's events. Unlisted sequences or events do
            // nothing.
            case 1: {
                switch (eventId) {
                    case 3: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                }
                break;
            }
            case 20: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            Bullet.spawnBullet(this.posX, this.posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 6: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 21: {
                switch (eventId) {
                    case 2: {
                        // In sequence 21, event 2 turns a player with facingBits 0 to facing 1 at
                        // tick 2.
                        if (this.timer != 2 || this.facingBits != 0) break;
                        this.setFacingBits((byte) 0, (byte) 1);
                        break;
                    }
                    case 7: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 12: {
                        // These events spawn the effect at tick 10 and hide the projectile at 16,
                        // with no allocateSlot.
                        if (this.timer == 10) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 16) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 22: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            Bullet.spawnBullet(this.posX, this.posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 7: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 24: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                }
                break;
            }
            case 25: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            Bullet.spawnBullet(this.posX, this.posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 7: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 26: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 5: {
                        if (this.timer == 10) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 16) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 29: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            Bullet.spawnBullet(this.posX, this.posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 4: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 31: {
                switch (eventId) {
                    case 2: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 9: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (eventId) {
                    case 8: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 34: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                }
                break;
            }
            case 35: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            Bullet.spawnBullet(this.posX, this.posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 5: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 36: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 6: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer == 21) {
                            Sprite2.game.projectiles[0].active = false;
                            break;
                        }
                        // Sequence 36 adds a third action to event 6: at tick 29 it switches to
                        // subScreen 12.
                        if (this.timer != 29) break;
                        Sprite2.game.setSubScreen((byte) 12);
                        break;
                    }
                }
                break;
            }
            case 37: {
                switch (eventId) {
                    case 1: {
                        if (this.timer == 3) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            Bullet.spawnBullet(this.posX, this.posY, 1, 12, 4);
                            break;
                        }
                        if (this.timer != 9) break;
                        this.visible = true;
                        Sprite2.game.projectiles[0].active = true;
                        break;
                    }
                    case 10: {
                        if (this.timer == 15) {
                            Bullet.spawnBullet(Sprite2.game.projectiles[0].posX, Sprite2.game.projectiles[0].posY, 1, 12, 4);
                            this.allocateSlot(Sprite2.game.projectiles[0].subKind);
                            break;
                        }
                        if (this.timer != 21) break;
                        Sprite2.game.projectiles[0].active = false;
                        break;
                    }
                }
                break;
            }
            case 39: {
                // Sequence 39 only records the projectile's kind, at tick 5 of event 2, with no
                // effect or visibility change.
                if (eventId != 2 || this.timer != 5) break;
                this.allocateSlot(Sprite2.game.projectiles[0].subKind);
            }
        }
    }

    public final void applyHit(int damage) {
        // The hit reaction starts before damage. A fatal hit then replaces state 11 with state 14
        // inside takeDamage.
        this.setState((byte) 11);
        this.takeDamage(damage);
    }

}
