/*
 * Runs scripted bosses in two modes: mode 1 is built from an enemySpawns row and steps through
 * personExtraFrames, and mode 2 is built from an extraEnemies row and steps through formSequences
 * or its own bossScripts entry. advanceScript loads the next step, which mostly calls setState to
 * set velocities and restart an animation, while stepScript drives the timed steps one update at a
 * time. Each update of a shown boss first handles end-of-animation transitions and spawned effects
 * and deals contact damage. It then runs applyVelocity (hit test and slopes), moveAndCollide
 * (gravity, tile checks, commit of prevX and prevY), tick and stepScript. paint draws the current
 * frame and is the only place frameStep advances, and much of the state is shared through
 * GameCanvas.instance, including the player and the onSlope flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Boss extends Creature {

    /**
     * lastX holds posX from before the current update's move, so isStepDone can tell when a walk
     * crossed its target. anchorX is posX at the moment mode 2 enters state 2, the start point
     * that step 2 measures its distance from.
     */
    public int lastX, anchorX;
    /**
     * Position remembered at tick 10 of script step 54 and restored at tick 124, after the boss
     * has teleported next to the player and attacked.
     */
    public int savedX, savedY;
    /**
     * Dash speed for mode 2 step 8: reset to 5 at tick 5, then raised by acceleration at tick 10
     * just before it scales the aim vector, so the launch speed is 8.
     */
    public int speed;
    /**
     * Script step 7 loads moveSpeed, jumpSpeed, gravity and hitRange. State 7 then turns moveSpeed
     * and jumpSpeed into velocity and zeroes them, so the next state 7 needs a fresh step 7.
     * gravity is added to velY on each update of a mode 1 jump, and a hitRange of 0 makes that
     * jump fire at the player.
     */
    public short moveSpeed, jumpSpeed, gravity = 3, hitRange, acceleration;
    /**
     * form picks the hitboxes row, the formSequences table and the mapFrame mapping. bossIndex is
     * the enemySpawns row a mode 1 boss came from and indexes personData. kind selects mode 2
     * projectile positions, death counters and which box deals contact damage.
     */
    public byte form = 0, bossIndex, kind;
    /**
     * Set when mode 2 sequence 2 runs out. While it is set, sequence 2 hands back to sequence 3 as
     * soon as the player leaves the boss hitbox.
     */
    public boolean waiting = false;
    /**
     * Mode 2 steps for sequence 3, one short array per step with the step id in entry 0 and its
     * argument in entry 1.
     */
    public short[][] script = null;
    /**
     * Launch angles for script step 53: row 0 when the boss faces 1 and row 1 otherwise, with
     * entry i paired with spawnTicks[i].
     */
    public byte[][] spawnAngles = {{38, 40, 2, 4, 6, 8, 10}, {28, 26, 24, 22, 20, 18, 16}};
    /**
     * Timer value at which each step 53 enemy spawns. The loop in stepScript walks this array and
     * indexes the chosen spawnAngles row with the same i.
     */
    public byte[] spawnTicks = {20, 20, 20, 20, 20, 20, 20};
    /**
     * One row per form. getHitbox reads the first four entries as x offset, y offset, width and
     * height relative to posX and posY. A null row means the form has no hitbox, and a form of 6
     * or more would index past the table.
     */
    public static final short[][] hitboxes = {null, {-80, -43, 160, 60, 30}, {15, -76, 80, 100, 50}, {-30, -20, 60, 150, 50}, null, {-70, -50, 140, 30, 20}};
    /**
     * Row i pairs with enemySpawns row i and is read only when a mode 1 sequence runs out.
     */
    public static final byte[][] bossSpawns = {{0, 2}, {0, 1}, {4, 3}};
    /**
     * Row of ResourceLoader.drawBlocks that holds the current animation's frame list. Mode 1 takes
     * it from personData, and mode 2 from mapFrame.
     */
    public short animState;
    /**
     * Animation rows per action id, read by mapFrame: row 0 for sprite set 3, row 1 for set 2 and
     * row 3 for set 1 in form 3. For example action 3 in set 3 gives actionRows[0][3] = 2, and
     * action 1 in set 2 gives actionRows[1][1] = 1.
     */
    public static final byte[][] actionRows = {
            {0, 2, 2, 2, 4, 3, 7, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {0, 1, 2, 2, 4, 5, 2, 7, 1, 4, 10, 11, 12, 13, 14, 15, 16, 17},
            {0, 3, 2, 12, 4, 5, 2, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17},
            {13},
    };
    /**
     * 0 means no flash. Mode 1 state 17 sets it to 1, tickFlash then counts it up to 30 while
     * blinking the boss, and checkHazardHit ignores every hit while it is nonzero.
     */
    public int flashTimer = 0;
    /**
     * Locked destination: step 55 stores the player's x here at tick 5, and mode 2 step 8 stores
     * the player's x and y at tick 5 to aim its dash.
     */
    public int targetX, targetY;

    public final void animate(int frame) {
    }

    /**
     * Mode 1 reads enemySpawns[row] as x, y, sequence, health, defense, effectType, level id and
     * sprite set. Mode 2 reads extraEnemies[row] as x, y, health, effectType, form, defense,
     * sprite set and kind. Any other mode leaves extra null, so reading extra[0] throws, the catch
     * prints the error, and the line that sets active is never reached.
     */
    public Boss(int mode, int row) {
        try {
            short[] extra = null;
            switch (mode) {
                case 1: // person
                    bossIndex = (byte) row;
                    // extra is kept in a local so posX and posY can be read from entries 0 and 1
                    // after the switch, whichever mode filled it.
                    extra = ResourceLoader.enemySpawns[row];
                    this.sequence = extra[2];
                    this.health = extra[3];
                    this.defense = extra[4];
                    this.effectType = extra[5];
                    this.spriteSet = (byte) extra[7];
                    // The boss faces away from the player's facing: player facingBits 0 gives 1,
                    // and any other value gives 0.
                    this.facingBits = GameCanvas.instance.player.facingBits == 0 ? (byte) 1 : (byte) 0;
                    break;
                case 2:
                    extra = ResourceLoader.extraEnemies[row];
                    this.health = extra[2];
                    this.effectType = extra[3];
                    // form and spriteSet are assigned before the setState call below, which reads
                    // both through mapFrame and drawBlocks.
                    this.form = (byte) extra[4];
                    this.defense = (byte) extra[5];
                    this.spriteSet = extra[6];
                    this.kind = (byte) extra[7];
                    // script must be loaded before advanceScript starts sequence 3 at the end of
                    // the constructor.
                    this.script = ResourceLoader.bossScripts[row];
                    // Mode 2 starts idle and on sequence 3, which runs its own script from
                    // bossScripts.
                    this.setState((byte) 0);
                    this.sequence = 3;
                    break;
                default:
                    break;
            }
            this.creatureType = (byte) mode;
            this.posX = extra[0];
            this.posY = extra[1];
            // -1 makes the advanceScript call below start the script at step 0.
            this.scriptStep = -1;
            // advanceScript branches on creatureType and reads sequence, so both must be set
            // before this call.
            this.advanceScript();
            // Reached only when every step above completed without an exception.
            this.active = true;
        } catch (Exception ex) {
            System.out.println("boss init error = " + ex + " type = " + mode);
        }
    }

    /**
     * Applies a state's velocities and loads its animation from the start. In mode 1 a state whose
     * personData entry is -1 is refused, and animId, velocity and frames all stay as they were.
     */
    public final void setState(byte state) {
        switch (this.creatureType) {
            case 1:
                if (ResourceLoader.personData[this.bossIndex][state] == -1) {
                    return;
                }
                // Velocities are added to the position on each update, and signedByFacing gives
                // them the sign of the facing. States not listed here stop the boss.
                switch (state) {
                    case 1:
                    case 13:
                        this.velX = this.signedByFacing(9);
                        this.velY = 0;
                        break;
                    case 2:
                        this.velX = this.signedByFacing(4);
                        this.velY = 0;
                        break;
                    case 4:
                        this.velX = 0;
                        this.velY = 1;
                        break;
                    case 16:
                    case 5:
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    // State 3 only sets the rise speed and keeps the current velX.
                    case 3:
                        this.velY = -4;
                        break;
                    // The parameters loaded by script step 7 become velocity once and are then
                    // cleared.
                    case 7:
                        this.velX = this.signedByFacing(moveSpeed);
                        this.velY = jumpSpeed;
                        jumpSpeed = 0;
                        moveSpeed = 0;
                        break;
                    // Makes the boss visible again after state 11, whose animation end hides it in
                    // update.
                    case 12:
                        this.visible = true;
                        break;
                    // If the player is mid-attack, the boss spawns one hit effect and clears the
                    // player's attacking flag, then starts the flash window. velX and velY are
                    // left as they were.
                    case 17:
                        if (GameCanvas.instance.player.attacking) {
                            switch (GameCanvas.instance.player.variant) {
                                case 0:
                                    Bullet.spawnBullet(this.posX, this.posY - 10, 1, 13, 4);
                                    break;
                                case 1:
                                    Bullet.spawnBullet(this.posX, this.posY - 10, 1, 13, 4);
                                    break;
                                case 2:
                                    Bullet.spawnBullet(this.posX, this.posY - 10, 1, 13, 4);
                                    break;
                            }
                            GameCanvas.instance.player.attacking = false;
                        }
                        flashTimer = 1;
                        break;
                    default:
                        this.velY = 0;
                        this.velX = 0;
                }
                // Kept as the drawBlocks row, because the mapFrame call after the switch runs only
                // for mode 2.
                animState = ResourceLoader.personData[this.bossIndex][state];
                break;
            case 2:
                switch (state) {
                    // anchorX marks the start point for the step 2 distance test in isStepDone.
                    case 2:
                        this.velX = this.signedByFacing(3);
                        this.velY = 0;
                        this.anchorX = this.posX;
                        break;
                    case 3:
                        // Speed is 1 on level ids 3 and 25 and 2 on every other level.
                        if (GameCanvas.instance.levelId == 3 || GameCanvas.instance.levelId == 25) {
                            this.velX = this.signedByFacing(1);
                            this.velY = 0;
                        } else {
                            this.velX = this.signedByFacing(2);
                            this.velY = 0;
                        }
                        break;
                    case 7:
                        this.velX = this.signedByFacing(4);
                        this.velY = 0;
                        break;
                    // States 8 and 12 keep their velocity, because stepScript sets it during those
                    // timed steps.
                    case 12:
                    case 8:
                        break;
                    // Only velX is cleared, so a boss that goes idle in the air keeps its vertical
                    // speed.
                    case 0:
                        this.velX = 0;
                        break;
                    case 4:
                        this.velX = 0;
                        this.velY = 1;
                        break;
                    // Spawn height depends on kind: 10, 15 or 20 px above posY for kinds 1, 2 and
                    // 3. For player variant 0 the effect id is 5 when the player's facingBits is 0
                    // and 3 when it is 1, and other kinds spawn nothing for that variant. Clearing
                    // attacking means the next state 10 spawns nothing until the player attacks
                    // again.
                    case 10:
                        if (GameCanvas.instance.player.attacking) {
                            switch (GameCanvas.instance.player.variant) {
                                case 0:
                                    switch (this.kind) {
                                        case 1:
                                            switch (GameCanvas.instance.player.facingBits) {
                                                case 0:
                                                    Bullet.spawnBullet(this.posX - GameCanvas.instance.player.signedByFacing(10), this.posY - 10, 1, 13, 5);
                                                    break;
                                                case 1:
                                                    Bullet.spawnBullet(this.posX - GameCanvas.instance.player.signedByFacing(10), this.posY - 10, 1, 13, 3);
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (GameCanvas.instance.player.facingBits) {
                                                case 0:
                                                    Bullet.spawnBullet(this.posX - GameCanvas.instance.player.signedByFacing(10), this.posY - 15, 1, 13, 5);
                                                    break;
                                                case 1:
                                                    Bullet.spawnBullet(this.posX - GameCanvas.instance.player.signedByFacing(10), this.posY - 15, 1, 13, 3);
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (GameCanvas.instance.player.facingBits) {
                                                case 0:
                                                    Bullet.spawnBullet(this.posX - GameCanvas.instance.player.signedByFacing(10), this.posY - 20, 1, 13, 5);
                                                    break;
                                                case 1:
                                                    Bullet.spawnBullet(this.posX - GameCanvas.instance.player.signedByFacing(10), this.posY - 20, 1, 13, 3);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                                case 1:
                                    Bullet.spawnBullet(this.posX, this.posY - 5, 1, 13, 4);
                                    break;
                                case 2:
                                    Bullet.spawnBullet(this.posX, this.posY - 5, 1, 13, 4);
                                    break;
                            }
                            GameCanvas.instance.player.attacking = false;
                        }
                        this.velX = 0;
                        break;
                    // Kind 2 rises straight up at 15, and other kinds leap forward at 8 and up at
                    // 20. applyGravity then slows the rise by 3 per update.
                    case 5:
                        switch (this.kind) {
                            case 2:
                                this.velX = 0;
                                this.velY = -15;
                                break;
                            default:
                                this.velX = this.signedByFacing(8);
                                this.velY = -20;
                        }
                        animId = 5;
                        break;
                    case 11:
                        animState = state;
                        break;
                    default:
                        this.velY = 0;
                        this.velX = 0;
                        break;
                }
                // Mode 2 stores the action id here and maps it to a drawBlocks row below.
                animState = state;
                break;
        }
        // Reached only when mode 1 did not refuse the state, so animId holds the requested id even
        // where mode 2 draws a different row.
        animId = state;
        // mapFrame reads animId, so it must come after the assignment above.
        if (this.creatureType == 2) {
            animState = this.mapFrame(animId, spriteSet);
        }
        // animState must be a valid row of drawBlocks for this sprite set. Resetting frameStep
        // restarts the animation even when the state did not change.
        animFrames = ResourceLoader.drawBlocks[spriteSet][animState];
        frameStep = 0;
        // frameId is the first frame, so drawFrames shows the new animation before update reads
        // animFrames again.
        frameId = animFrames[frameStep];
    }

    /**
     * Maps an action id to an animation row for sprite sets 1, 2 and 3. Action 6 becomes row 7 for
     * set 3 and row 2 for set 2. Set 1 uses the action id unchanged, except
     * action 0 becomes 13 in form 3. Any other set always gets row 0. Action ids beyond a
     * row's length throw.
     */
    public final byte mapFrame(int frame, int type) {
        switch (type) {
            case 1:
                switch (this.form) {
                    case 3:
                        if (frame == 0) {
                            return actionRows[3][frame];
                        }
                }
                return (byte) frame;
            case 2:
                return actionRows[1][frame];
            case 3:
                return actionRows[0][frame];
        }
        return 0;
    }

    /**
     * Runs the long steps of the script, one tick at a time. advanceScript resets timer to 1 at the
     * start of each timed step, and the fixed timer values below are the ticks at which each
     * action fires.
     */
    public final void stepScript() {
        switch (this.creatureType) {
            case 1:
                // Only steps 50, 51, 53, 54 and 55 have per-update work here, and any other mode 1
                // step id passes through untouched.
                switch (stepData[0]) {
                    case 50:
                        switch (GameCanvas.instance.levelId) {
                            case 7:
                                // Step 50 fires at the player only on level 7, at speed
                                // stepData[1]. It then moves straight on to the next step.
                                fireProjectile(1, this.stepData[1]);
                                break;
                        }
                        // Advancing in the same call means step 50 lasts a single update.
                        this.advanceScript();
                        break;
                    // Step 51 turns toward the player, facing 1 when the player is to the right
                    // and 0 otherwise, then moves on in the same update.
                    case 51:
                        if (GameCanvas.instance.player.posX > this.posX) {
                            this.setFacingBits((byte) 0, (byte) 1, 1);
                        } else {
                            this.setFacingBits((byte) 0, (byte) 0, 2);
                        }
                        this.advanceScript();
                        break;
                    case 53: {
                        // spawn angles depend on the side the boss faces
                        byte[] angles = this.getFacing((byte) 0) == 1 ? this.spawnAngles[0] : this.spawnAngles[1];
                        // All spawnTicks are 20, so all seven enemies spawn on tick 20, one per
                        // angle. The step ends after the 60 ticks set in advanceScript. Each spawnAngles
                        // row must be at least as long as spawnTicks.
                        for (int i = 0; i < spawnTicks.length; i++) {
                            // Each timer value is passed once per step, so each angle launches one
                            // enemy.
                            if (this.timer == spawnTicks[i]) {
                                // Each enemy leaves 13 px ahead of the boss at its own angle and
                                // speed 6.
                                Enemy.obtainLaunchedEnemy(angles[i], 6, 2, this.posX + this.signedByFacing(13), this.posY, 1, 3, GameCanvas.instance.enemyShots, 3);
                            }
                        }
                        // With timerLimit 60 the step ends on the first update where the timer
                        // passes 60.
                        if (this.timer > this.timerLimit) {
                            this.advanceScript();
                        }
                        break;
                    }
                    // Step 54 runs on timer values: 10 saves the position and vanishes, 50 appears
                    // 30 px beside the player at the player's y, 64 attacks with state 9, 74
                    // vanishes again, and 124 reappears at the saved spot. It ends once the timer
                    // passes the limit of 130 set by advanceScript.
                    case 54:
                        switch (this.timer) {
                            case 10:
                                this.savedX = this.posX;
                                this.savedY = this.posY;
                                setState((byte) 11);
                                break;
                            case 50:
                                // With the player facing 1 at x 120, the boss lands at 90 facing
                                // 1. Below x 50 the inner test always holds, so the boss goes to
                                // the player's right facing 0.
                                if (GameCanvas.instance.player.getFacing((byte) 0) == 1) {
                                    if (GameCanvas.instance.player.posX >= 50) {
                                        this.posX = GameCanvas.instance.player.posX - 30;
                                        this.setFacingBits((byte) 0, (byte) 1, 3);
                                    } else {
                                        if (GameCanvas.instance.player.posX <= 200) {
                                            this.posX = GameCanvas.instance.player.posX + 30;
                                            this.setFacingBits((byte) 0, (byte) 0, 4);
                                        } else {
                                            this.posX = GameCanvas.instance.player.posX - 30;
                                            this.setFacingBits((byte) 0, (byte) 1, 4);
                                        }
                                    }
                                } else {
                                    // With the player at x 150, the boss goes to 180 facing 0.
                                    // Beyond 200 it goes 30 px to the player's left facing 1.
                                    if (GameCanvas.instance.player.posX <= 200) {
                                        this.posX = GameCanvas.instance.player.posX + 30;
                                        this.setFacingBits((byte) 0, (byte) 0, 4);
                                    } else {
                                        this.posX = GameCanvas.instance.player.posX - 30;
                                        this.setFacingBits((byte) 0, (byte) 1, 4);
                                    }
                                }
                                // The y is copied from the player, and state 12 makes the boss
                                // visible at its new spot.
                                this.posY = GameCanvas.instance.player.posY;
                                this.setState((byte) 12);
                                break;
                            case 64:
                                this.setState((byte) 9);
                                break;
                            case 74:
                                this.setState((byte) 11);
                                break;
                            case 124:
                                this.posX = this.savedX;
                                this.posY = this.savedY;
                                this.setState((byte) 12);
                                break;
                        }
                        if (this.timer > this.timerLimit) {
                            this.advanceScript();
                        }
                        break;
                    // Step 55 dash: tick 5 locks the player's x and turns toward it. Tick 10
                    // attacks in place with state 6 if within 30 px, otherwise dashes with state
                    // 13 at speed 9. Example: posX 100 and target 125 differ by 25, so the boss
                    // attacks.
                    case 55:
                        switch (this.timer) {
                            case 5:
                                this.targetX = GameCanvas.instance.player.posX;
                                if (this.posX < this.targetX) {
                                    this.setFacingBits((byte) 0, (byte) 1, 5);
                                } else {
                                    this.setFacingBits((byte) 0, (byte) 0, 6);
                                }
                                break;
                            case 10:
                                if (Math.abs(posX - targetX) <= 30) {
                                    setState((byte) 6);
                                    break;
                                }
                                setState((byte) 13);
                                break;
                        }
                        // Once tick 5 has locked targetX and the dash reaches or passes it in the
                        // facing direction, the boss snaps there and idles.
                        if (this.timer > 5 && (this.getFacing((byte) 0) == 1 && this.posX >= this.targetX || this.getFacing((byte) 0) == 0 && this.posX <= this.targetX)) {
                            this.posX = this.targetX;
                            this.setState((byte) 0);
                        }
                        // The 30-tick limit from advanceScript ends the step even if the target is
                        // never reached.
                        if (this.timer > this.timerLimit) {
                            this.advanceScript();
                        }
                        break;
                }
                break;
            // Mode 2 switches on the running sequence: sequence 2 chases the player and sequence 3
            // waits for the player to touch the hitbox.
            case 2:
                switch (this.sequence) {
                    case 2:
                        switch (this.stepData[0]) {
                            // Step 8 lunge: tick 5 locks the player's position and resets speed to
                            // 5 and acceleration to 3, tick 10 launches at speed 8 toward it, and
                            // tick 14 adds 3 forward and 4 upward.
                            case 8:
                                switch (this.timer) {
                                    case 5:
                                        targetX = GameCanvas.instance.player.posX;
                                        targetY = GameCanvas.instance.player.posY;
                                        speed = 5;
                                        acceleration = 3;
                                        break;
                                    case 10: {
                                        // dash towards the point where the player stood
                                        speed += acceleration;
                                        // computeAngle gives an angle index for the offset to the
                                        // target. sinTable[angle] scales x and sinTable[(angle +
                                        // 10) % 40] scales y, and >> 6 divides each product by 64.
                                        int angle = ResourceLoader.computeAngle(targetX - posX, targetY - posY);
                                        this.velX = speed * ResourceLoader.sinTable[angle] >> 6;
                                        this.velY = speed * ResourceLoader.sinTable[(angle + 10) % 40] >> 6;
                                        speed = 7;
                                        break;
                                    }
                                    case 14:
                                        // signedByFacing makes the forward push follow the boss's
                                        // facing.
                                        velX += signedByFacing(3);
                                        velY -= 4;
                                        break;
                                }
                                if (this.timer > this.timerLimit) {
                                    this.advanceScript();
                                }
                                break;
                            // Step 12 adds an upward kick of 7 at tick 5 and otherwise waits out
                            // its timer.
                            case 12:
                                switch (this.timer) {
                                    case 5:
                                        velY -= 7;
                                        break;
                                }
                                if (this.timer > this.timerLimit) {
                                    this.advanceScript();
                                }
                                break;
                        }
                        // Forms with a null hitbox never enter this branch. Otherwise, once
                        // sequence 2 has run out and set waiting, losing contact with the player
                        // sends the boss back to the waiting sequence 3.
                        if (getHitbox() != null && this.waiting && !Sprite2.rectsIntersect(this.getHitbox(), GameCanvas.instance.player.getHitBox(true))) {
                            startScript(3);
                        }
                        break;
                    case 3:
                        // The player stepping into the hitbox wakes the boss: it faces the player,
                        // clears waiting and starts the chase sequence 2.
                        if (this.getHitbox() != null && Sprite2.rectsIntersect(this.getHitbox(), GameCanvas.instance.player.getHitBox(true))) {
                            faceTarget(this.posX);
                            this.waiting = false;
                            this.startScript(2);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Faces 1 when the player stands at or to the right of x, and 0 otherwise. With x 100, a
     * player at 100 or 140 gives 1 and a player at 60 gives 0.
     */
    public final void faceTarget(int x) {
        if (x <= GameCanvas.instance.player.posX) {
            setFacingBits((byte) 0, (byte) 1);
        } else {
            setFacingBits((byte) 0, (byte) 0);
        }
    }

    /**
     * From 1 the counter rises on each call: even values show the boss and odd ones hide it, so it
     * blinks on every call. At 30 it stops and leaves the boss visible, 29 calls after state 17
     * set it. update calls this only for mode 1.
     */
    public final void tickFlash() {
        if (flashTimer != 0) {
            flashTimer++;
            if (flashTimer % 2 == 0) {
                visible = true;
            } else {
                visible = false;
            }
            if (flashTimer >= 30) {
                flashTimer = 0;
                visible = true;
            }
        }
    }

    /**
     * frameStep only advances in paint. Here it wraps past the last frame, and the
     * end-of-animation transitions run before animFrames is read, which keeps the index in range.
     */
    public final void update() {
        if (!shown) {
            return;
        }
        // frameStep may already exceed this, because paint advanced it since the last update.
        int frameEnd = animFrames.length - 1;
        switch (creatureType) {
            case 1:
                try {
                    if (frameStep > frameEnd) {
                        frameStep = 0;
                        // Mode 1 transitions: attacks 6 and 9 and reappearance 12 return to idle,
                        // 11 hides the boss, 14 calls finishStage, and 15 sets speed to 6.
                        switch (animId) {
                            case 9:
                            case 6:
                                this.setState((byte) 0);
                                break;
                            case 11:
                                this.visible = false;
                                break;
                            case 12:
                                this.setState((byte) 0);
                                break;
                            case 14:
                                // shown is cleared first, so while it stays false later updates
                                // return at the top and finishStage is not reached again.
                                this.shown = false;
                                GameCanvas.instance.finishStage();
                                break;
                            case 15:
                                this.speed = 6;
                                break;
                        }
                    }
                    // tickFlash runs before spawnEndEffects, and frameStep is back in range for
                    // this read.
                    tickFlash();
                    frameId = animFrames[frameStep];
                    spawnEndEffects();
                    switch (this.animId) {
                        case 9:
                            // The shake call repeats on each update in which frame 6 of animation
                            // 9 is showing.
                            if (this.frameId == 6) {
                                GameCanvas.instance.startShake(0, 2, 0, 30);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    System.out.println("boss update error = " + ex);
                }
                break;
            case 2:
                if (frameStep > frameEnd) {
                    frameStep = 0;
                    // Mode 2 transitions: attack 6 and action 1 return to idle, 13 moves the
                    // script on, jump 5 turns into fall 4, and death 11 hides the boss and rolls a
                    // drop.
                    switch (animId) {
                        case 6:
                            this.setState((byte) 0);
                            break;
                        case 13:
                            this.advanceScript();
                            break;
                        case 10:
                            // If the player faces the same way as the boss when state 10 ends, the
                            // boss turns around and, except in form 3, restarts the chase sequence
                            // 2.
                            if (GameCanvas.instance.player.facingBits == this.facingBits) {
                                if (this.facingBits == 1) {
                                    setFacingBits((byte) 0, (byte) 0);
                                } else {
                                    setFacingBits((byte) 0, (byte) 1);
                                }
                                if (this.form != 3) {
                                    this.startScript(2);
                                }
                            }
                            // Every state 10 ending returns to idle, whether or not the boss
                            // turned.
                            this.setState((byte) 0);
                            break;
                        case 11:
                            byte dropType;
                            // Clearing shown makes update return at its top from then on, so the
                            // drop and the quest counters are applied once. A dropTable entry of
                            // -1 means no drop.
                            this.shown = false;
                            // random drop
                            if ((dropType = ResourceLoader.dropTable[ResourceLoader.randomInt(14)]) != -1) {
                                GameCanvas.instance.spawnParticle(this.posX, this.posY, dropType);
                            }
                            if (kind == 2) {
                                ResourceLoader.questFlags[1]++;
                            }
                            if (kind == 3) {
                                ResourceLoader.questFlags[6]++;
                            }
                            break;
                        case 5:
                            this.setState((byte) 4);
                            break;
                        case 1:
                            this.setState((byte) 0);
                            break;
                    }
                }
                // frameId is read after the transitions, because a new state may have swapped
                // animFrames.
                frameId = animFrames[frameStep];
                spawnEffects();
                // Mode 2 runs the contact check here and again after the switch, so it is tested
                // twice per update.
                this.updateCamera();
                break;
        }
        this.updateCamera();
        // Mode 2 bosses in state 11 and mode 1 bosses in animation 14 stop moving, ticking and
        // running their scripts.
        if (this.creatureType == 2) {
            if (this.animId != 11) {
                this.applyVelocity();
                this.moveAndCollide();
                this.tick();
                this.stepScript();
            }
        } else if (this.animId != 14) {
            this.applyVelocity();
            this.moveAndCollide();
            this.tick();
            this.stepScript();
        }
    }

    private void spawnEffects() {
        // While mode 2 death animation 11 plays, one effect bullet spawns at frameStep 9 for kind
        // 1 and at frameStep 3 for kinds 2 and 3. The effect id is 0, 10 or 7 for player variants
        // 0, 1 and 2. Only variant 0 raises it, by 16 px for kind 2 and 20 px for kind 3.
        switch (GameCanvas.instance.player.variant) {
            case 0:
                switch (this.kind) {
                    case 1:
                        if (this.animId == 11) {
                            if (this.frameStep == 9) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 0, this);
                            }
                        }
                        break;
                    case 2:
                        if (this.animId == 11) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY - 20 + 4, 1, 13, 0, this);
                            }
                        }
                        break;
                    case 3:
                        if (this.animId == 11) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY - 20, 1, 13, 0, this);
                            }
                        }
                        break;
                }
                break;
            case 1:
                switch (this.kind) {
                    case 1:
                        if (this.animId == 11) {
                            if (this.frameStep == 9) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 10, this);
                            }
                        }
                        break;
                    case 2:
                        if (this.animId == 11) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 10, this);
                            }
                        }
                        break;
                    case 3:
                        if (this.animId == 11) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 10, this);
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (this.kind) {
                    case 1:
                        if (this.animId == 11) {
                            if (this.frameStep == 9) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 7, this);
                            }
                        }
                        break;
                    case 2:
                        if (this.animId == 11) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 7, this);
                            }
                        }
                        break;
                    case 3:
                        if (this.animId == 11) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 7, this);
                            }
                        }
                        break;
                }
        }
        // Kind 3 attack 6 throws one enemy from 8 px ahead and 34 px up, at angle 20 when facing 0
        // and 0 otherwise, on the update where frameId is 1 and frameStep is 2.
        if (this.kind == 3) {
            switch (this.animId) {
                case 6:
                    int dir = this.facingBits == 0 ? 20 : 0;
                    if (this.frameId == 1 && this.frameStep == 2) {
                        Enemy.obtainLaunchedEnemy(dir, 5, 1, this.posX + this.signedByFacing(8), this.posY - 34, 1, 3, GameCanvas.instance.enemyShots, 0);
                    }
                    break;
            }
        }
        // Kind 2 throws at speed 12 from 12 px ahead and 32 px up at frameStep 3 of attack 6, with
        // the same facing-dependent angle.
        if (this.kind == 2) {
            switch (this.animId) {
                case 6:
                    int dir = this.facingBits == 0 ? 20 : 0;
                    if (this.frameStep == 3) {
                        Enemy.obtainLaunchedEnemy(dir, 12, 1, this.posX + this.signedByFacing(12), this.posY - 32, 1, 3, GameCanvas.instance.enemyShots, 3);
                    }
                    break;
            }
        }
        if (this.kind == 1) {
            // Kind 1 is removed once its tentative x is at or below -20.
            if (this.prevX <= -20) {
                this.shown = false;
            }
            switch (this.animId) {
                case 9:
                    // startScript already sets state 0 and loads step 0 of sequence 4, so the
                    // extra advanceScript moves straight on to step 1. Leaving animation 9 this
                    // way means the launch happens once, unless a loaded step sets state 9 again.
                    Enemy.obtainLaunchedEnemy(30, 10, 5, this.posX, this.posY, 1, 5, GameCanvas.instance.enemyShots, 3);
                    this.startScript(4);
                    this.advanceScript();
                    break;
            }
        }
    }

    /**
     * Mode 1 death bullet: frame 3 for bossIndex 0, frame 4 for 1 and 2. Only variant 0 raises it by
     * 20 px.
     */
    private void spawnEndEffects() {
        switch (GameCanvas.instance.player.variant) {
            case 0:
                switch (this.bossIndex) {
                    case 0:
                        if (this.animId == 14) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY - 20, 1, 13, 0, this);
                            }
                        }
                        break;
                    case 1:
                        if (this.animId == 14) {
                            if (this.frameStep == 4) {
                                Bullet.spawnBulletFrom(this.posX, this.posY - 20, 1, 13, 0, this);
                            }
                        }
                        break;
                    case 2:
                        if (this.animId == 14) {
                            if (this.frameStep == 4) {
                                Bullet.spawnBulletFrom(this.posX, this.posY - 20, 1, 13, 0, this);
                            }
                        }
                        break;
                }
                break;
            case 1:
                switch (this.bossIndex) {
                    case 0:
                        if (this.animId == 14) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 10, this);
                            }
                        }
                        break;
                    case 1:
                        if (this.animId == 14) {
                            if (this.frameStep == 4) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 10, this);
                            }
                        }
                        break;
                    case 2:
                        if (this.animId == 14) {
                            if (this.frameStep == 4) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 10, this);
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (this.bossIndex) {
                    case 0:
                        if (this.animId == 14) {
                            if (this.frameStep == 3) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 7, this);
                            }
                        }
                        break;
                    case 1:
                        if (this.animId == 14) {
                            if (this.frameStep == 4) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 7, this);
                            }
                        }
                        break;
                    case 2:
                        if (this.animId == 14) {
                            if (this.frameStep == 4) {
                                Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 7, this);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Builds the tentative position that moveAndCollide later commits. lastX keeps the pre-move x
     * for the passed-target test in isStepDone.
     */
    public final void applyVelocity() {
        this.prevX = this.posX + this.velX;
        this.prevY = this.posY + this.velY;
        this.lastX = this.posX;
        // The hit test runs after prevX and prevY are fixed, so a hit that changes state or zeroes
        // velocity does not undo this update's tentative move. resolveTiles then adjusts prevY for
        // slopes.
        this.checkHazardHit();
        this.resolveTiles();
    }

    private void checkHazardHit() {
        Enemy e;
        // Every object found in playerShots is cast to Enemy. Hits are ignored while dying in mode
        // 2 or during the flash window.
        if ((e = (Enemy) GameCanvas.instance.findHit(this.getHitBox(true), GameCanvas.instance.playerShots)) != null) {
            if (this.animId != 11) {
                if (flashTimer == 0) {
                    // Any hit from an active projectile sets the player's readyToCast.
                    if (e.active) {
                        GameCanvas.instance.player.readyToCast = true;
                        // moveType 0 and 4 spawn effect 8 or 6 depending on Enemy.pendingDelay.
                        // moveType 0 and 2 projectiles are used up, while a moveType 4 projectile
                        // stays active. moveType 2 places effect 9 at the projectile's own y.
                        // Other moveTypes spawn nothing but still deal damage below.
                        switch (e.moveType) {
                            case 0:
                                switch (Enemy.pendingDelay) {
                                    case 0:
                                        Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 8, this);
                                        break;
                                    case 1:
                                        Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 6, this);
                                        break;
                                }
                                e.active = false;
                                break;
                            case 4:
                                switch (Enemy.pendingDelay) {
                                    case 0:
                                        Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 8, this);
                                        break;
                                    case 1:
                                        Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 6, this);
                                        break;
                                }
                                break;
                            case 2:
                                Bullet.spawnBulletFrom(this.posX, e.posY, 1, 13, 9, this);
                                e.active = false;
                                break;
                        }

                        // The hit state is set before damage, so the death state that damageBoss
                        // sets on a killing hit replaces it. baseOffset is passed as the damage
                        // and moveType as the kill type.
                        switch (this.creatureType) {
                            case 1:
                                this.setState((byte) 17);
                                this.hurt(e.baseOffset, 2, e.moveType);
                                break;
                            case 2:
                                this.setState((byte) 13);
                                this.hurt(e.baseOffset, 2, e.moveType);
                                break;
                        }
                    }
                }
            }
        }
    }

    public final void resolveTiles() {
        // With no slopes loaded, the method returns before onSlope and slopeIndex are touched.
        if (ResourceLoader.slopes == null) {
            return;
        }
        // hitIndex stays -1 unless the boss lands on a slope, and surfaceY keeps the value from
        // the last slope examined.
        int hitIndex = -1, surfaceY = 0;
        for (int i = 0; i < ResourceLoader.slopes.length; i++) {
            // each entry packs x (11 bits), y (11 bits), size (9 bits) and the slope direction bit
            int tileX = (ResourceLoader.slopes[i] >> 21) & 2047;
            int tileY = (ResourceLoader.slopes[i] >> 10) & 2047;
            int size = (ResourceLoader.slopes[i] >> 1) & 511;
            int tileFalse = ResourceLoader.slopes[i] & 1;
            // Bit 0 clear means the surface rises to the right. With tileX 100, tileY 200, size 32
            // and prevX 110, the surface y is 232 - 10 = 222. With the bit set it is 200 + 10 =
            // 210.
            if (tileFalse == 0) {
                surfaceY = (tileY + size) - (prevX - tileX);
            } else {
                surfaceY = tileY + (prevX - tileX);
            }
            // Outside this tile's square. If the boss was standing on this very slope and is not
            // rising, prevY is clamped to the height of the end it left by. For a slope rising to
            // the right with tileY 200 and size 32, leaving past the right end gives 200 and past
            // the left end 232.
            if (prevX < tileX || prevX > tileX + size || prevY < tileY || prevY > tileY + size) {
                if (velY >= 0 && GameCanvas.instance.onSlope && slopeIndex == i) {
                    if (prevX > (tileX + size)) {
                        if (tileFalse == 1) {
                            prevY = tileY + size;
                        } else {
                            prevY = tileY;
                        }
                    } else if (prevX < tileX) {
                        if (tileFalse == 1) {
                            prevY = tileY;
                        } else {
                            prevY = tileY + size;
                        }
                    }
                }
                continue;
            }
            // Only the first slope whose square contains the point is tested, because the break
            // below stops the loop whether or not the boss landed.
            boolean landed = false;
            // A falling boss lands when prevY is within 5 px above the surface or anywhere below
            // it.
            if (this.velY > 0) {
                if (prevY >= (surfaceY - 5)) {
                    landed = true;
                }
            } else if (this.velX != 0) {
                // While walking, the second test is the looser one, so any prevY within 14 px
                // above the surface counts as landed. Falling or standing allows only 5 px.
                if (prevY >= (surfaceY - 15 + 2)) {
                    landed = true;
                }
                if (prevY >= (surfaceY - 16 + 2)) {
                    landed = true;
                }
            } else if (prevY >= (surfaceY - 5)) {
                landed = true;
            }
            if (landed) {
                hitIndex = i;
                slopeIndex = (byte) i;
                GameCanvas.instance.onSlope = true;
            }
            break;
        }
        if (hitIndex != -1) {
            // This runs before the snap below, so a landing jump normally also snaps. In mode 1 a
            // -1 table entry can refuse state 0 and leave animId at 7, and then the snap is
            // skipped.
            if (this.animId == 4 || this.animId == 7) {
                if (this.velY >= 0) {
                    this.setState((byte) 0);
                }
            }
            if (this.animId != 7) {
                if (this.velY >= 0) {
                    // prevY snaps onto the slope surface, for example 222 in the worked example
                    // above.
                    this.prevY = surfaceY;
                }
            }
        } else {
            // onSlope is one field on the shared canvas, so it holds the result of whichever
            // object ran resolveTiles last. tryMove skips horizontal tile checks while it is set.
            slopeIndex = -1;
            GameCanvas.instance.onSlope = false;
        }
    }

    /**
     * Only on screen 5. Gravity first, then tile checks that may clip prevX and prevY, then the
     * commit.
     */
    public final void moveAndCollide() {
        if (GameCanvas.instance.screen != 5) {
            return;
        }
        this.applyGravity();
        this.moveAxes();
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    /**
     * Falling and jumping resolve vertical first, so landing changes state before the wall check.
     * Walking checks walls first. Mode 1 bossIndex 1 only moves vertically. Mode 2 kind 1 skips tiles
     * and kinds 0 and 5 skip vertical checks.
     */
    public final void moveAxes() {
        switch (this.creatureType) {
            case 1: // person
                switch (this.bossIndex) {
                    case 1:
                        moveVertical();
                        break;
                    default:
                        switch (animId) {
                            case 15:
                            case 4:
                            case 12:
                                moveVertical();
                                moveHorizontal();
                                break;
                            default:
                                moveHorizontal();
                                moveVertical();
                        }
                        break;
                }
                break;
            case 2: // creature
                switch (this.kind) {
                    case 1:
                        break;
                    case 0:
                    case 5:
                        moveHorizontal();
                        break;
                    default:
                        switch (this.animId) {
                            case 5:
                            case 4:
                                moveVertical();
                                moveHorizontal();
                                break;
                            default:
                                moveHorizontal();
                                moveVertical();
                        }
                }
                break;
        }
    }

    /**
     * Both modes behave the same: a moving boss tries the move against walls, and a still one is
     * pushed out of any wall at its facing edge.
     */
    public final void moveHorizontal() {
        switch (this.creatureType) {
            case 1: // person
                if (this.velX != 0) {
                    this.tryMove(0);
                } else {
                    this.alignToWall(0);
                }
                break;
            case 2: // creature
                if (this.velX != 0) {
                    this.tryMove(0);
                } else {
                    this.alignToWall(0);
                }
                break;
        }
    }

    public final void moveVertical() {
        switch (this.creatureType) {
            case 1: // person
                // Rising in mode 1 checks for a ceiling.
                if (this.velY < 0) {
                    this.tryMove(1);
                } else if (this.velY > 0) {
                    // Landing returns to idle, and landing in state 7 also advances the script to
                    // its next step.
                    if (this.tryMove(1)) {
                        switch (animId) {
                            case 7:
                                this.setState((byte) 0);
                                advanceScript();
                                break;
                            default:
                                this.setState((byte) 0);
                        }
                    }
                } else {
                    alignToWall(1);
                }
                break;
            case 2: // creature
                // Mode 2 checks the floor only when falling. When rising or still it goes to
                // alignToWall, which only looks for missing footing.
                if (this.velY > 0) {
                    if (this.tryMove(1)) {
                        switch (this.animId) {
                            case 4:
                                // A landing in state 5 only snaps prevY. The state changes once
                                // update turns 5 into 4 and the next landing reaches this case.
                                this.setState((byte) 0);
                                this.velY = 0;
                                break;
                        }
                    }
                } else {
                    this.alignToWall(1);
                }
                break;
        }
    }

    // direction 0 moves along x, 1 along y; returns true when a tile stopped the move
    public final boolean tryMove(int direction) {
        // craftReach starts at 0 and gains the vertical box size only in the upward branch.
        int colStart, colEnd, rowStart, rowEnd, reach, craftReach = 0;
        if (direction == 0) {
            if (GameCanvas.instance.onSlope) {
                return false;
            }

            // boxSizes and boxOffsets hold two entries per action. The even one sums to the
            // horizontal reach here, and the odd one is the vertical offset used below.
            reach = ResourceLoader.boxSizes[this.spriteSet][this.animId << 1] + ResourceLoader.boxOffsets[this.spriteSet][this.animId << 1];
            if (this.velX > 0) {
                // getProbePoint results are used as a tile column in [0] and a tile row in [1].
                // Points 2 and 3 give the row span of the right edge, and points 0 and 1 give that
                // of the left edge.
                rowStart = this.getProbePoint(2)[1];
                rowEnd = this.getProbePoint(3)[1];
                colEnd = GameCanvas.instance.toTileX(this.prevX + reach);
                colStart = GameCanvas.instance.toTileX(this.posX);
                // Below 8 per update only the destination column is checked. Faster moves scan
                // every column from posX's column to the destination's, so no wall column between
                // them is skipped.
                colStart = this.velX < 8 ? colEnd : colStart;
                for (int col = colStart; col <= colEnd; col++) {
                    for (int row = rowStart; row <= rowEnd; row++) {
                        int tile;
                        // A tile for which isEmptyTile returns true blocks the move, as does flag
                        // -5 on the rightward path only.
                        if (Creature.isEmptyTile(tile = GameCanvas.instance.getTileFlags(col, row)) || tile == -5) {
                            // The boss's right reach is put against the tile's left side: column 9
                            // with reach 12 gives prevX 132.
                            this.prevX = col * 16 - reach;
                            return true;
                        }
                    }
                }
                return false;
            }
            if (this.velX < 0) {
                rowStart = this.getProbePoint(0)[1];
                rowEnd = this.getProbePoint(1)[1];
                colEnd = GameCanvas.instance.toTileX(this.prevX - reach);
                colStart = GameCanvas.instance.toTileX(this.posX);
                // Mirror of the rightward scan, again checking every column only from speed 8
                // upward.
                colStart = this.velX > -8 ? colEnd : colStart;
                for (int col = colStart; col >= colEnd; col--) {
                    for (int row = rowStart; row <= rowEnd; row++) {
                        if (Creature.isEmptyTile(GameCanvas.instance.getTileFlags(col, row))) {
                            // The left reach is put against the tile's right side: column 5 with
                            // reach 12 gives prevX 108.
                            this.prevX = (col + 1) * 16 + reach;
                            return true;
                        }
                    }
                }
                return false;
            }
        } else if (direction == 1) {
            // Falling or standing: the probe row is tested, plus the row above from speed 16 and
            // the row below from speed 22, so a velY of 22 checks three rows.
            if (this.velY >= 0) {
                int[] probe = this.getProbePoint(5);
                rowStart = rowEnd = probe[1];
                if (this.velY >= 16) {
                    rowStart = probe[1] - 1;
                }
                if (this.velY >= 22) {
                    rowEnd = probe[1] + 1;
                }
                int col = probe[0];
                for (int row = rowStart; row <= rowEnd; row++) {
                    if (Creature.isSupportTile(GameCanvas.instance.getTileFlags(col, row), this.velY)) {
                        // The boss stands on the top edge of the supporting row.
                        this.prevY = row * 16;
                        return true;
                    }
                }
                return false;
            } else {
                // velY is negative in this branch, so the test below leaves rowEnd on the probe
                // row, and the loop checks the row below it and then the probe row.
                int[] probe = this.getProbePoint(6);
                rowStart = probe[1];
                rowEnd = probe[1] + 1;
                if (this.velY <= 16) {
                    rowEnd = probe[1];
                }
                int col = probe[0];
                for (int row = rowEnd + 1; row >= rowStart; row--) {
                    if (Creature.isSupportTile(GameCanvas.instance.getTileFlags(col, row), this.velY)) {
                        craftReach += ResourceLoader.boxSizes[this.spriteSet][this.animId * 2 + 1];
                        // The boss is pushed below the ceiling tile by the odd boxSizes entry: row
                        // 4 with an entry of 30 gives prevY 110.
                        this.prevY = (row + 1) * 16 + craftReach;
                        return true;
                    }
                }
                return false;
            }
        }
        // With direction 0 and velX 0, or with any other direction, the method reports no block.
        return false;
    }

    /**
     * Called when the boss is not moving on an axis. Direction 0 pushes prevX out of a wall at the
     * facing edge, and direction 1 starts a fall when the boss has lost its footing.
     */
    public final void alignToWall(int direction) {
        int rowEnd, reach;
        switch (this.creatureType) {
            case 1: // person
                if (direction == 0) {
                    reach = ResourceLoader.boxSizes[this.spriteSet][this.animId << 1] + ResourceLoader.boxOffsets[this.spriteSet][this.animId << 1];
                    int[] edgeStart;
                    int[] edgeEnd;
                    if (this.getFacing((byte) 0) == 1) {
                        edgeStart = this.getProbePoint(2);
                        edgeEnd = this.getProbePoint(3);
                    } else {
                        edgeStart = this.getProbePoint(0);
                        edgeEnd = this.getProbePoint(1);
                    }
                    rowEnd = edgeEnd[1];
                    // Rows below the edge's first row are tested in the edge column, and every
                    // match writes the same prevX. Facing 1 at column 10 with reach 12 gives 149,
                    // and facing 0 gives 186.
                    for (int i = edgeStart[1] + 1; i <= rowEnd; i++) {
                        if (Creature.isEmptyTile(GameCanvas.instance.getTileFlags(edgeStart[0], i))) {
                            if (this.getFacing((byte) 0) == 1) {
                                this.prevX = edgeStart[0] * 16 - reach + 1;
                            } else {
                                this.prevX = edgeStart[0] * 16 + 16 + reach - 2;
                            }
                        }
                    }
                } else if (direction == 1) {
                    switch (this.animId) {
                        case 0:
                            // An idle boss with no support below, not on a slope and not attached
                            // starts falling (state 4). Mode 1 sprite sets 2 and 10 never fall from
                            // here.
                            if (!tryMove(1)) {
                                if (!GameCanvas.instance.onSlope) {
                                    if (!isAttached()) {
                                        if (spriteSet != 2 && spriteSet != 10) {
                                            this.setState((byte) 4);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
            case 2: // creature
                if (direction == 0) {
                    reach = ResourceLoader.boxSizes[this.spriteSet][this.animId << 1] + ResourceLoader.boxOffsets[this.spriteSet][this.animId << 1];
                    int[] edgeStart;
                    int[] edgeEnd;
                    if (this.getFacing((byte) 0) == 1) {
                        edgeStart = this.getProbePoint(2);
                        edgeEnd = this.getProbePoint(3);
                    } else {
                        edgeStart = this.getProbePoint(0);
                        edgeEnd = this.getProbePoint(1);
                    }
                    rowEnd = edgeEnd[1];
                    for (int i = edgeStart[1] + 1; i <= rowEnd; i++) {
                        if (Creature.isEmptyTile(GameCanvas.instance.getTileFlags(edgeStart[0], i))) {
                            if (this.getFacing((byte) 0) == 1) {
                                this.prevX = edgeStart[0] * 16 - reach + 1;
                            } else {
                                this.prevX = edgeStart[0] * 16 + 16 + reach - 2;
                            }
                        }
                    }
                } else if (direction == 1) {
                    // In mode 2, states 0, 2 and 3 can all lose their footing and start falling.
                    switch (this.animId) {
                        case 0:
                        case 2:
                        case 3:
                            if (!tryMove(1)) {
                                if (!GameCanvas.instance.onSlope) {
                                    if (!this.isAttached()) {
                                        this.setState((byte) 4);
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
        }
    }

    public final void applyGravity() {
        switch (this.creatureType) {
            case 1:
                switch (this.animId) {
                    case 7:
                        // A mode 1 jump adds gravity on each update and caps velY at 16. With
                        // hitRange 0 it fires at the player on every update once velY reaches -8:
                        // from jumpSpeed -20 and gravity 3 the values are -17, -14, -11, -8, so
                        // firing starts on the fourth update.
                        this.velY += gravity;
                        if (hitRange == 0 && this.velY >= -8) {
                            fireProjectile(2, 6);
                        }
                        if (this.velY >= 16) {
                            this.velY = 16;
                            return;
                        }
                        break;
                    case 4:
                        // Mode 1 falls gain 4 per update up to 16.
                        this.velY += 4;
                        if (this.velY >= 16) {
                            this.velY = 16;
                            return;
                        }
                        break;
                }
                break;
            case 2: // creature
                switch (this.animId) {
                    // States 10 and 13 hold a mode 2 boss still on every update.
                    case 10:
                    case 13:
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    case 4:
                        // Mode 2 falls gain 6 per update up to 28, a speed at which tryMove checks
                        // three rows.
                        this.velY += 6;
                        if (this.velY >= 28) {
                            this.velY = 28;
                            return;
                        }
                        break;
                    case 5:
                        // While rising, velY gains 3. On reaching 0 or more it is set to 1, so the
                        // boss counts as falling and tryMove can land it. From -20 it goes -17
                        // through -2 in steps of 3, then 1, and after that it gains 6 up to 28.
                        if (this.velY < 0) {
                            this.velY += 3;
                            if (this.velY >= 0) {
                                this.velY = 1;
                            }
                        } else {
                            this.velY = (this.velY >= 28) ? 28 : (this.velY + 6);
                        }
                        break;
                }
                break;
        }
    }

    public final void onAnimEnd() {
        switch (this.animId) {
            case 13:
                // shake sideways while hurt
                if (this.frameStep % 2 == 0) {
                    // drawFrames recomputes drawX for each piece just before this call, so the
                    // one-pixel shift applies to that piece and changes direction as frameStep
                    // alternates between even and odd.
                    this.drawX++;
                } else {
                    this.drawX--;
                }
                break;
        }
    }

    /**
     * Advances the script by one step and applies it. scriptStep must be one below the step wanted,
     * so callers set -1 to start at step 0.
     */
    public final void advanceScript() {
        switch (this.creatureType) {
            case 1:
                this.scriptStep++;
                if (this.scriptStep >= ResourceLoader.personExtraFrames[this.sequence].length) {
                    this.scriptStep = -1;
                    // The recursive call restarts the sequence at step 0 before the boss spawn
                    // loop may replace it. Every personExtraFrames sequence therefore needs at least
                    // one step, or this recursion never ends.
                    advanceScript();
                    // Only enemySpawns rows whose level entry matches the current level id are
                    // considered.
                    for (int i = 0; i < ResourceLoader.enemySpawns.length; i++) {
                        if (GameCanvas.instance.levelId == ResourceLoader.enemySpawns[i][6]) {
                            // bossSpawns row i applies when enemySpawns row i belongs to the
                            // current level. If the running sequence is any entry of that row,
                            // entry 1 starts next: row {0, 2} sends sequence 0 or 2 to sequence 2.
                            // A matching enemySpawns row past index 2 has no bossSpawns row.
                            for (int j = 0; j < bossSpawns[i].length; j++) {
                                if (this.sequence == bossSpawns[i][j]) {
                                    this.startScript(bossSpawns[i][1]);
                                }
                            }
                        }
                    }
                } else {
                    this.stepData = ResourceLoader.personExtraFrames[this.sequence][this.scriptStep];
                    // Negative step ids are loaded into stepData but start nothing.
                    if (this.stepData[0] >= 0) {
                        switch (this.stepData[0]) {
                            // Step 15 is a 30-tick timer that keeps the current state.
                            case 15:
                                this.timer = 1;
                                this.timerLimit = 30;
                                break;
                            case 50:
                            case 51:
                                break;
                            // Step 53 stands idle facing stepData[1] while stepScript launches the
                            // enemies.
                            case 53:
                                this.timer = 1;
                                this.timerLimit = 60;
                                this.setState((byte) 0);
                                this.setFacingBits((byte) 0, (byte) this.stepData[1], 8);
                                break;
                            case 54:
                                this.timer = 1;
                                this.timerLimit = 130;
                                break;
                            case 55:
                                this.timer = 1;
                                this.timerLimit = 30;
                                break;
                            // Step 100 waits stepData[1] ticks in the current state, and step 101
                            // only turns to face stepData[1].
                            case 100:
                                this.timer = 1;
                                this.timerLimit = this.stepData[1];
                                break;
                            case 101:
                                this.setFacingBits((byte) 0, (byte) this.stepData[1], 7);
                                break;
                            default:
                                // For the remaining ids the step id is also the state id passed to
                                // setState below, after any per-step setup.
                                switch (this.stepData[0]) {
                                    // Step 1 first faces toward the x in stepData[1], which
                                    // isStepDone then walks to.
                                    case 1:
                                        if (this.posX < this.stepData[1]) {
                                            this.setFacingBits((byte) 0, (byte) 1, 9);
                                        } else {
                                            this.setFacingBits((byte) 0, (byte) 0, 10);
                                        }
                                        break;
                                    case 5:
                                    case 10:
                                        this.timer = 1;
                                        this.timerLimit = this.stepData[1];
                                        break;
                                    // Step 7 loads the jump parameters that state 7 consumes in
                                    // the setState call below.
                                    case 7:
                                        this.moveSpeed = this.stepData[1];
                                        this.jumpSpeed = this.stepData[2];
                                        this.gravity = this.stepData[3];
                                        this.hitRange = this.stepData[4];
                                        break;
                                }
                                this.setState((byte) this.stepData[0]);
                                break;
                        }
                    }
                }
                break;
            case 2: // creature
                this.scriptStep++;
                // Sequence 3 runs the boss's own script. Other sequences come from formSequences for
                // the current form. On completion, 0 leads to 3, 3 to 1, 1 shows the boss and
                // leads to 0, and 2 sets waiting and repeats.
                if ((this.sequence != 3 && this.scriptStep >= ResourceLoader.formSequences[this.form][this.sequence].length) || (this.sequence == 3 && this.scriptStep >= this.script.length)) {
                    switch (this.sequence) {
                        case 0:
                            this.startScript(3);
                            break;
                        case 1:
                            this.visible = true;
                            this.startScript(0);
                            break;
                        case 2:
                            this.waiting = true;
                            this.scriptStep = -1;
                            // Sequence 2 loops: after setting waiting it restarts at its own step
                            // 0.
                            this.advanceScript();
                            break;
                        case 3:
                            this.startScript(1);
                            break;
                        default:
                            this.scriptStep = -1;
                            // Any other sequence number loops on itself.
                            this.advanceScript();
                    }
                } else {
                    this.stepData = this.sequence == 3 ? this.script[this.scriptStep] : ResourceLoader.formSequences[this.form][this.sequence][this.scriptStep];
                    // Steps 8 and 12 run a timer of stepData[1] ticks in the state of the same id,
                    // and stepScript advances them when it runs out.
                    switch (this.stepData[0]) {
                        case 12:
                        case 8:
                            this.timer = 1;
                            this.timerLimit = this.stepData[1];
                            this.setState((byte) this.stepData[0]);
                            break;
                        case 100:
                            this.timer = 1;
                            this.timerLimit = this.stepData[1];
                            break;
                        case 101:
                            this.setFacingBits((byte) 0, (byte) this.stepData[1], 11);
                            break;
                        // Action 1 is not applied during state 10, and contact damage is checked
                        // right away.
                        case 1:
                            if (this.animId != 10) {
                                this.setState((byte) 1);
                            }
                            this.updateCamera();
                            break;
                        default:
                            this.setState((byte) this.stepData[0]);
                    }
                }
                break;
        }
    }

    // deals contact damage to the player
    public final void updateCamera() {
        // No damage is dealt while the player's stateTimer is nonzero or the player is in
        // animation 14.
        if (GameCanvas.instance.player.stateTimer == 0 && GameCanvas.instance.player.animId != 14) {
            switch (this.creatureType) {
                case 1:
                    // Mode 1 states 1, 6, 9 and 13 use the attack box, and states 7 and 15 use the
                    // body box from getHitBox(false).
                    switch (this.animId) {
                        case 1:
                        case 6:
                        case 9:
                        case 13:
                            GameCanvas.instance.hitPlayer(this.getAttackBox(), this.effectType);
                            break;
                        case 7:
                        case 15:
                            GameCanvas.instance.hitPlayer(this.getHitBox(false), this.effectType);
                            break;
                    }
                    break;
                case 2:
                    // Mode 2 kind 2 uses its attack box in states 1 and 2, and every other mode 2
                    // case uses the body box from getHitBox(true).
                    switch (this.kind) {
                        case 2:
                            switch (this.animId) {
                                case 1:
                                case 2:
                                    GameCanvas.instance.hitPlayer(this.getAttackBox(), this.effectType);
                                    break;
                                default:
                                    GameCanvas.instance.hitPlayer(this.getHitBox(true), this.effectType);
                            }
                            break;
                        default:
                            GameCanvas.instance.hitPlayer(this.getHitBox(true), this.effectType);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a fresh box on each call from the form's row, mirrored about posX when facing 0. At
     * posX 200, form 2 gives x 215 facing 1 and 200 - 15 - 80 = 105 facing 0. Returns null for
     * forms 0 and 4.
     */
    public final int[] getHitbox() {
        int[] hitBox = new int[4];
        if (hitboxes[this.form] != null) {
            hitBox[0] = this.posX + hitboxes[this.form][0];
            hitBox[1] = this.posY + hitboxes[this.form][1];
            hitBox[2] = hitboxes[this.form][2];
            hitBox[3] = hitboxes[this.form][3];
            if (this.getFacing((byte) 0) == 0) {
                hitBox[0] = this.posX - hitboxes[this.form][0] - hitBox[2];
            }
            return hitBox;
        }
        return null;
    }

    public final void drawFrames(Graphics g) {
        /*
         * pose drawing
         */
        short[] pose = ResourceLoader.drawGroups[this.spriteSet][frameId];
        // Reused for every piece, so each piece's region is copied in before it is drawn.
        short[] spriteRegion2 = new short[4];
        int rx = GameCanvas.instance.cameraX, ry = GameCanvas.instance.cameraY;
        for (int i = 0; i < pose.length / 4; i++) {
            int firstByte = i * 4;
            short row = pose[1 + firstByte], sheet = pose[firstByte];
            int n_firstByte = (Math.abs(row) - 1) * 4;
            for (int ow = 0; ow < 4; ow++) {
                spriteRegion2[ow] = ResourceLoader.sizeTable[this.spriteSet][n_firstByte + ow];
            }
            // Facing 0 mirrors the piece by subtracting its x offset and its width. With posX 100,
            // offset 10, width 20 and camera 0, it draws at 110 facing 1 and at 70 facing 0.
            this.drawX = this.getFacing((byte) 0) == 1 ? (this.posX + pose[firstByte + 2]) - rx : (this.posX - pose[firstByte + 2]) - spriteRegion2[2] - rx;
            this.drawY = (this.posY + pose[firstByte + 3]) - ry;
            byte rot = Sprite2.quadrantOf(sheet, row);
            this.image = GameCanvas.instance.itemSprite[Math.abs(sheet)];
            // Mode 2 overrides the sheet image: sprite set 3 in form 5 uses itemSprite 11, and
            // sprite set 1 in form 4 uses itemSprite 12.
            switch (this.creatureType) {
                case 2:
                    switch (this.spriteSet) {
                        case 3:
                            switch (this.form) {
                                case 5:
                                    this.image = GameCanvas.instance.itemSprite[11];
                                    break;
                                case 0:
                                    this.image = GameCanvas.instance.itemSprite[Math.abs(sheet)];
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.form) {
                                case 4:
                                    this.image = GameCanvas.instance.itemSprite[12];
                                    break;
                            }
                            break;
                    }
                    break;
            }
            this.onAnimEnd();
            if (this.getFacing((byte) 0) == 1) {
                // drawSpriteFlipped pairs with the mirrored drawX computed above for facing 0.
                ResourceLoader.drawSprite(g, spriteRegion2, this.drawX, this.drawY, rot, this.image);
            } else {
                ResourceLoader.drawSpriteFlipped(g, spriteRegion2, this.drawX, this.drawY, rot, this.image);
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.shown) {
            if (this.visible) {
                drawFrames(g);
            }
        }
        // frameStep advances on subScreen 2 or 4 even when the boss is hidden or not shown, so
        // animation timing keeps running while it is invisible.
        if (GameCanvas.instance.subScreen == 2 || GameCanvas.instance.subScreen == 4) {
            this.frameStep++;
        }
    }

    // true when the current script step has finished
    public final boolean isStepDone() {
        switch (this.creatureType) {
            case 1: // person
                switch (stepData[0]) {
                    // Timed steps end once the timer passes timerLimit.
                    case 5:
                    case 10:
                    case 15:
                    case 100:
                        if (this.timer > this.timerLimit) {
                            return true;
                        }
                        break;
                    case 50:
                    case 51:
                    case 53:
                    case 54:
                    case 55:
                        // These steps finish only through stepScript, which calls advanceScript when
                        // their timer or condition ends.
                        return false;
                    case 3:
                        // Step 3 rises until y reaches stepData[1], then switches to state 5.
                        if (this.posY <= this.stepData[1]) {
                            this.setState((byte) 5);
                            return true;
                        }
                        break;
                    case 1:
                    case 2:
                        // Walk steps finish once x reaches stepData[1] in the facing direction,
                        // snapping to it exactly.
                        if (this.getFacing((byte) 0) == 1 && this.posX >= this.stepData[1] || this.getFacing((byte) 0) == 0 && this.posX <= this.stepData[1]) {
                            this.posX = this.stepData[1];
                            this.setState((byte) 0);
                            return true;
                        }
                        break;
                    case 4:
                        // The fall ends when a support tile is found at the probe row or the row
                        // above, or when the boss is on a slope or attached. While velY is
                        // negative it never ends.
                        if (velY >= 0) {
                            int[] probe = this.getProbePoint(5);
                            int tempStart = probe[1] - 1;
                            int tempEnd = probe[1];
                            int col = probe[0];
                            for (int row = tempStart; row <= tempEnd; row++) {
                                if (Creature.isSupportTile(GameCanvas.instance.getTileFlags(col, row), this.velY)) {
                                    return true;
                                }
                                if (GameCanvas.instance.onSlope) {
                                    return true;
                                }
                                if (this.isAttached()) {
                                    return true;
                                }
                            }
                        }
                        break;
                    // Other steps end when the animation reaches its last frame.
                    default:
                        if (frameStep >= animFrames.length - 1) {
                            return true;
                        }
                }
                // If an unfinished step finds the boss idle, its state is applied again, except
                // for timer step 100 and facing step 101. This restarts a state that fell back to
                // idle before the step's condition was met.
                if (this.animId == 0) {
                    if (animId != stepData[0] && stepData[0] != 100 && stepData[0] != 101) {
                        this.setState((byte) stepData[0]);
                    }
                }
                break;
            case 2: // creature
                switch (this.stepData[0]) {
                    case 2:
                        // moved at least as far as the player is away
                        if (Math.abs(this.posX - this.anchorX) >= Math.abs(this.posX - GameCanvas.instance.player.posX)) {
                            // With anchorX 100, posX 140 and the player at 150, the boss has moved
                            // 40 and is 10 away, so the step ends.
                            return true;
                        }
                        break;
                    case 8:
                    case 12:
                        // Steps 8 and 12 never finish here, because stepScript calls advanceScript itself
                        // when their timers run out.
                        return false;
                    // Step 3 walks in state 3 to the x in stepData[1]. Facing is set from the side
                    // lastX lies on, and an idle boss is restarted in state 3.
                    case 3:
                        short target = this.stepData[1];
                        // Exact arrival ends the step at once.
                        if (posX == target) {
                            this.setState((byte) 0);
                            return true;
                        }
                        if (this.lastX < target && this.getFacing((byte) 0) != 1) {
                            this.setFacingBits((byte) 0, (byte) 1, 14);
                        } else if (this.lastX > target && this.getFacing((byte) 0) != 0) {
                            this.setFacingBits((byte) 0, (byte) 0, 15);
                        }
                        this.velX = this.signedByFacing(velX);
                        if (animId == 0) {
                            this.setState((byte) 3);
                        }
                        // passed the target during this step
                        if ((lastX - target) * (posX - target) < 0) {
                            // A negative product means lastX and posX lie on opposite sides of the
                            // target: lastX 95, posX 103 and target 100 give -5 * 3 = -15, so the
                            // boss snaps to 100.
                            this.posX = this.stepData[1];
                            this.setState((byte) 0);
                            return true;
                        }
                        break;
                    // Step 7 makes the same approach in state 7, which setState gives a speed of
                    // 4.
                    case 7:
                        target = this.stepData[1];
                        if (posX == target) {
                            this.setState((byte) 0);
                            return true;
                        }
                        if (this.lastX < target && this.getFacing((byte) 0) != 1) {
                            this.setFacingBits((byte) 0, (byte) 1);
                        } else if (this.lastX > target && this.getFacing((byte) 0) != 0) {
                            this.setFacingBits((byte) 0, (byte) 0);
                        }
                        this.velX = this.signedByFacing(velX);
                        if (animId == 0) {
                            this.setState((byte) 7);
                        }
                        if ((lastX - target) * (posX - target) < 0) {
                            this.posX = this.stepData[1];
                            this.setState((byte) 0);
                            return true;
                        }
                        break;
                    case 100:
                        if (this.timer > this.timerLimit) {
                            return true;
                        }
                        break;
                    default:
                        if (frameStep >= animFrames.length - 1) {
                            return true;
                        }
                }
                break;
        }
        return false;
    }

    /**
     * Aims from the boss to the player's position, and an angle of 40 from computeAngle launches
     * nothing. The shot leaves 13 px ahead and 10 px above posY, and dir 1 and dir 2 differ only
     * in the seventh argument to obtainLaunchedEnemy.
     */
    public final void fireProjectile(int dir, int vel) {
        int tx = GameCanvas.instance.player.posX;
        int ty = GameCanvas.instance.player.posY;
        int angle = ResourceLoader.computeAngle(tx - this.posX, ty - this.posY);
        if (angle != 40) {
            switch (dir) {
                case 1:
                    Enemy.obtainLaunchedEnemy(angle, vel, 1, this.posX + this.signedByFacing(13), this.posY - 10, 1, 1, GameCanvas.instance.enemyShots, 3);
                    break;
                case 2:
                    Enemy.obtainLaunchedEnemy(angle, vel, 1, this.posX + this.signedByFacing(13), this.posY - 10, 1, 2, GameCanvas.instance.enemyShots, 3);
                    break;
            }
        }
    }

    /**
     * Restarts at step 0 of the given sequence. Mode 2 drops to idle first so the new step starts
     * from state 0, while mode 1 keeps its current state until a step sets one.
     */
    public final void startScript(int sequence) {
        switch (this.creatureType) {
            case 1:
                this.scriptStep = -1;
                this.sequence = (short) sequence;
                this.advanceScript();
                break;
            case 2:
                this.scriptStep = -1;
                this.sequence = (short) sequence;
                this.setState((byte) 0);
                this.advanceScript();
                break;
        }
    }

    public final void hurt(int damage, int effect, int type) {
        // All damage to the boss passes through damageBoss.
        damageBoss(damage, effect, type);
    }

    /**
     * Stat values that pay a bonus when a counter reaches them exactly, so each counter pays at
     * most four times before its cap of 80.
     */
    public static final byte[] milestones = {20, 40, 60, 80};

    /**
     * type1 is the hit's effect, which checkHazardHit always passes as 2, and type2 is the
     * projectile's moveType. With effect 2, the 20th moveType 4 kill adds 8 to bonuses[1][1].
     * goalCounters keep counting past the cap.
     */
    private void awardKill(int type1, int type2) {
        switch (type1) {
            case 1:
                switch (type2) {
                    case 0:
                        // Counters stop at 80, and the increment that reaches 80 still pays the
                        // last bonus. Each type1 1 counter pays 2 four times, 8 in total.
                        if (GameCanvas.instance.player.levelStats[0][0] >= 80) {
                            break;
                        }
                        ++GameCanvas.instance.player.levelStats[0][0];
                        for (int i = 0; i < milestones.length; i++) {
                            if (GameCanvas.instance.player.levelStats[0][0] == milestones[i]) {
                                GameCanvas.instance.player.bonuses[0][0] += 2;
                            }
                        }
                        break;
                    case 1:
                        if (GameCanvas.instance.player.levelStats[0][1] >= 80) {
                            break;
                        }
                        ++GameCanvas.instance.player.levelStats[0][1];
                        for (int i = 0; i < milestones.length; i++) {
                            if (GameCanvas.instance.player.levelStats[0][1] == milestones[i]) {
                                GameCanvas.instance.player.bonuses[0][1] += 2;
                            }
                        }
                        break;
                    case 2:
                        if (GameCanvas.instance.player.levelStats[0][2] >= 80) {
                            break;
                        }
                        ++GameCanvas.instance.player.levelStats[0][2];
                        for (int i = 0; i < milestones.length; i++) {
                            if (GameCanvas.instance.player.levelStats[0][2] == milestones[i]) {
                                GameCanvas.instance.player.bonuses[0][2] += 2;
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (type2) {
                    case 2:
                        // goalCounters[8] counts every such kill, before the cap check.
                        ++ResourceLoader.goalCounters[8];
                        if (GameCanvas.instance.player.levelStats[1][2] >= 80) {
                            break;
                        }
                        ++GameCanvas.instance.player.levelStats[1][2];
                        for (int i = 0; i < milestones.length; i++) {
                            if (GameCanvas.instance.player.levelStats[1][2] == milestones[i]) {
                                GameCanvas.instance.player.bonuses[1][2] += 6;
                            }
                        }
                        break;
                    case 3:
                    // moveTypes 3 and 0 share one counter, and goalCounters[0] keeps counting
                    // after that stat is capped.
                    case 0:
                        if (GameCanvas.instance.player.levelStats[1][0] < 80) {
                            ++GameCanvas.instance.player.levelStats[1][0];
                            for (int i = 0; i < milestones.length; i++) {
                                if (GameCanvas.instance.player.levelStats[1][0] == milestones[i]) {
                                    GameCanvas.instance.player.bonuses[1][0] += 4;
                                }
                            }
                        }
                        ++ResourceLoader.goalCounters[0];
                        break;
                    case 4:
                        if (GameCanvas.instance.player.levelStats[1][1] < 80) {
                            ++GameCanvas.instance.player.levelStats[1][1];
                            for (int i = 0; i < milestones.length; i++) {
                                if (GameCanvas.instance.player.levelStats[1][1] == milestones[i]) {
                                    GameCanvas.instance.player.bonuses[1][1] += 8;
                                }
                            }
                        }
                        ++ResourceLoader.goalCounters[3];
                        break;
                }
                break;
        }
    }

    /**
     * Health drops by damage minus defense, and by 1 when that difference is zero or negative. So
     * 12 against defense 8 takes 4, 5 against 8 takes 1, and 8 against 8 takes 1.
     */
    public final void damageBoss(int damage, int effect, int type) {
        // every hit takes at least one point
        this.health -= (damage - this.defense > 0) ? damage - this.defense : 1;
        // On the hit that takes health to 0 or below, the kill is awarded and the death state is
        // set. After that, update stops calling applyVelocity in state 14 for mode 1 and in state
        // 11 for mode 2, so checkHazardHit cannot deal another hit.
        if (this.health <= 0) {
            awardKill(effect, type);
            switch (this.creatureType) {
                case 1:
                    this.setState((byte) 14);
                    break;
                case 2:
                    this.setState((byte) 11);
                    break;
            }
        }
    }
}
