import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A character walking on the tile map: the hero, the partner and the people and objects of a map.
 * Positions are pixels; a tile is 8 pixels and a character standing still stands on the centre of
 * its tile (tile * 8 + 4). Directions: 0 up, 1 down, 2 left, 3 right.
 */
public class Actor {

    // pixels moved per update while walking
    static final int WALK_SPEED = 4;
    // animations of one character, added to the direction: standing, walking
    static final int STAND_ANIMATION = 0;
    static final int WALK_ANIMATION = 4;
    // the partner's animations follow the hero's in the shared walk image
    static final int PARTY_ANIMATIONS = 16;

    GameCanvas canvas;
    Sprite sprite;
    // walk character image and data index
    int typeId;
    int kind;
    int id;
    int state;
    int posX;
    int posY;
    int direction;
    int spriteWidth;
    int spriteHeight;
    boolean active;
    boolean hidden;
    boolean priority;
    // value kept per map for objects (kinds 8 and 10), set through setLinkId; the event of an
    // enemy, the item list of a trader and the text of a kind-8 object
    int linkId;
    // first text of a map actor's talk, 0 for none; for kind 8 instead the luck it changes
    // (negative), which GameCanvas.handleEventKey adds once the text is closed
    int talkText;

    int level;
    int exp;
    int nextExp;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attack;
    int defense;
    int dodgeRate;

    boolean moving;
    int targetX;
    int targetY;
    // steps walked since the last stop
    int walkStep;
    // the direction key the hero holds, -1 for none
    int keyDirection;
    // the tile centre the hero left last; the partner walks there
    int trailX;
    int trailY;
    // the partner is away on an errand and does not follow the hero
    boolean carrying;
    // a thrown mover of this actor is still flying
    boolean busy;
    // the enemy the flying mover was thrown at
    Actor thrownAt;
    // the actor the hero turned to talk with
    Actor talkTarget;

    private int animationBase;

    /**
     * kind, walk image, id, level (linkId for map actors), direction, state, talk text and the
     * tile position, in the column order of a map's actor table.
     */
    Actor(GameCanvas canvas, int kind, int typeId, int id, int level, int direction, int state, int talkText,
            int tileX, int tileY) {
        this.canvas = canvas;
        this.kind = kind;
        this.typeId = typeId;
        this.id = id;
        this.level = level;
        this.direction = direction;
        this.state = state;
        this.talkText = talkText;
        this.active = true;
        this.hidden = false;
        // Actors with nothing to say (the partner, passers-by) are drawn below the others.
        this.priority = talkText == 0;
        posX = tileX * 8 + 4;
        posY = tileY * 8 + 4;
        trailX = posX;
        trailY = posY;
        keyDirection = -1;
        if (kind == 0) {
            // The hero (id 0) uses animations 0-15 of the shared walk image, the partner (id 1)
            // 16-31; other kinds keep base 0.
            animationBase = id * PARTY_ANIMATIONS;
        }
        sprite = new Sprite(canvas.walkImages[typeId], canvas.walkHeaders[typeId], canvas.walkAnimations[typeId],
                canvas.walkFrameData[typeId]);
        if (kind == 0) {
            updateStats();
        } else {
            // For map actors the level column is the linkId, and hp starts at 1 so the hp > 0
            // checks count an enemy as unbeaten.
            linkId = level;
            hp = 1;
        }
        setFrame(STAND_ANIMATION + direction);
        syncSprite();
    }

    /**
     * Sets maximum hp and mp, attack, defense, dodge rate and the exp of the next level from the
     * level's row of levelTable, and fills hp and mp.
     */
    void updateStats() {
        // Level 1 reads row 0, so a party member's level must be at least 1.
        short[] row = canvas.levelTable[level - 1];
        // columns 0-4 the hero's, 7-11 the partner's: max hp, max mp, attack, defense, dodge rate
        int column = id == 0 ? 0 : 7;
        maxHp = row[column];
        maxMp = row[column + 1];
        attack = row[column + 2];
        defense = row[column + 3];
        dodgeRate = row[column + 4];
        // The exp column is shared by hero and partner.
        nextExp = row[5];
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Keeps hp within 0 to maxHp.
     */
    void setHp(int value) {
        hp = value;
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
    }

    /**
     * Plays animation number frame of this character.
     */
    void setFrame(int frame) {
        sprite.setFrame(animationBase + frame);
        // The size is looked up by the frame the sprite chose, so it must come after
        // sprite.setFrame.
        spriteWidth = canvas.partWidths[typeId][sprite.frameCode];
        spriteHeight = canvas.partHeights[typeId][sprite.frameCode];
    }

    void setDirection(int direction) {
        this.direction = direction;
        setFrame(STAND_ANIMATION + direction);
    }

    void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    /**
     * Starts walking to the pixel position, first along x, then along y.
     */
    void walkTo(int x, int y) {
        targetX = x;
        targetY = y;
        // Walking to the current position leaves moving as it was.
        if (posX != x || posY != y) {
            moving = true;
        }
    }

    /**
     * Stops walking and stands facing the current direction.
     */
    void resetState() {
        moving = false;
        keyDirection = -1;
        walkStep = 0;
        setFrame(STAND_ANIMATION + direction);
    }

    /**
     * Starts the hero's walk anew on a map: the partner's trail begins where the hero stands.
     */
    void refresh() {
        trailX = posX;
        trailY = posY;
        resetState();
        syncSprite();
    }

    void update() {
        if (this == canvas.heroActor) {
            // A held key only starts a new tile once the last one is walked, and never while an
            // action is pending.
            if (!moving && keyDirection >= 0 && !canvas.actionPending) {
                stepTowards(keyDirection);
            }
        } else if (this == canvas.partner) {
            // The partner's visibility follows partnerJoined on every update.
            hidden = !canvas.partnerJoined;
            if (!carrying && canvas.activePlayer != this && !canvas.actionPending) {
                if (posX != canvas.heroActor.trailX || posY != canvas.heroActor.trailY) {
                    walkTo(canvas.heroActor.trailX, canvas.heroActor.trailY);
                }
            }
        } else {
            // a beaten enemy leaves the fighting states
            if ((state == 1 || state == 10 || state == 11) && hp <= 0) {
                state = 0;
            }
            // state 128 plays its last animation once, then the actor is gone
            if (state == 128 && sprite.atEnd) {
                hidden = true;
                active = false;
            }
        }
        // Only once no mover of this actor is left flying does the throw finish, and the beaten
        // enemy's event runs.
        if (busy && !hasMover()) {
            busy = false;
            if (thrownAt != null) {
                endThrow();
            }
        }
        if (moving) {
            walk();
        }
        // The position is walked first and copied into the sprite after the animation advances, so
        // a frame is drawn where this update left the actor.
        sprite.nextFrame();
        syncSprite();
    }

    private void walk() {
        int dir;
        int dx = targetX - posX;
        int dy = targetY - posY;
        // a hero walked by an event leaves its trail on every tile centre too
        if (this == canvas.heroActor && (posX & 7) == 4 && (posY & 7) == 4) {
            trailX = posX;
            trailY = posY;
        }
        // All of x is walked before any of y, so a diagonal target is reached along an L.
        if (dx != 0) {
            dir = dx < 0 ? 2 : 3;
            // The step is capped at WALK_SPEED, so a tile of 8 takes two updates from centre to
            // centre. A remainder below 4 is walked in one smaller step.
            if (dx > WALK_SPEED) {
                dx = WALK_SPEED;
            } else if (dx < -WALK_SPEED) {
                dx = -WALK_SPEED;
            }
            posX += dx;
        } else {
            dir = dy < 0 ? 0 : 1;
            if (dy > WALK_SPEED) {
                dy = WALK_SPEED;
            } else if (dy < -WALK_SPEED) {
                dy = -WALK_SPEED;
            }
            posY += dy;
        }
        // setFrame is only called when the direction turns or the walk animation of this direction
        // is not already playing.
        if (dir != direction || sprite.frameIndex != animationBase + WALK_ANIMATION + direction) {
            direction = dir;
            setFrame(WALK_ANIMATION + direction);
        }
        walkStep++;
        if (posX == targetX && posY == targetY) {
            moving = false;
            // The hero holding a key walks on without stopping.
            if (this != canvas.heroActor || keyDirection < 0 || canvas.actionPending) {
                walkStep = 0;
                setFrame(STAND_ANIMATION + direction);
            }
        }
    }

    /**
     * Turns the hero to the direction and walks one tile that way unless it is blocked.
     */
    private void stepTowards(int dir) {
        // pos >> 3 is the tile index: 28 >> 3 = 3.
        int tileX = (posX >> 3) + directionX(dir);
        int tileY = (posY >> 3) + directionY(dir);
        direction = dir;
        if (isBlocked(tileX, tileY)) {
            // A blocked step only turns the hero. The frame is reset only if it is not already
            // standing this way.
            if (sprite.frameIndex != animationBase + STAND_ANIMATION + direction) {
                walkStep = 0;
                setFrame(STAND_ANIMATION + direction);
            }
            return;
        }
        // The trail is the centre of the tile being left, not the current pixel position, so the
        // partner always walks to a tile centre.
        trailX = (posX >> 3) * 8 + 4;
        trailY = (posY >> 3) * 8 + 4;
        walkTo(tileX * 8 + 4, tileY * 8 + 4);
    }

    static int directionX(int dir) {
        return dir == 2 ? -1 : (dir == 3 ? 1 : 0);
    }

    static int directionY(int dir) {
        return dir == 0 ? -1 : (dir == 1 ? 1 : 0);
    }

    /**
     * A tile is blocked outside the map, where the collision grid is set, or where an active
     * visible actor other than the partner stands.
     */
    boolean isBlocked(int tileX, int tileY) {
        short[][] grid = canvas.collisionGrid;
        // The grid is indexed [row][column], and every row's own length is checked.
        if (tileY < 0 || tileY >= grid.length || tileX < 0 || tileX >= grid[tileY].length) {
            return true;
        }
        if (grid[tileY][tileX] != 0) {
            return true;
        }
        return actorAt(tileX, tileY) != null;
    }

    /**
     * The active visible actor other than this one and the partner standing on the tile, or null.
     */
    Actor actorAt(int tileX, int tileY) {
        Actor[] actors = canvas.actors;
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            // The partner never blocks, so the hero can walk through it; hidden or inactive actors
            // do not block either.
            if (a != this && a != canvas.partner && a.active && !a.hidden && a.posX >> 3 == tileX
                    && a.posY >> 3 == tileY) {
                return a;
            }
        }
        return null;
    }

    /**
     * Whether the hero stands on place dir of the 12 around actor index: three places, left of,
     * in line with and right of it, on each of its four sides in direction order.
     */
    boolean canReach(int index, int dir) {
        Actor a = canvas.actors[index];
        // Place dir 0-11 splits into a side (dir / 3, a direction) and an offset -1, 0 or 1 along
        // that side, so the corners count too. For example dir 8 is side 2 (left), offset +1: the
        // tile left of the actor and one row down.
        int side = dir / 3;
        int offset = dir % 3 - 1;
        int tileX = (a.posX >> 3) + directionX(side);
        int tileY = (a.posY >> 3) + directionY(side);
        if (directionX(side) == 0) {
            tileX += offset;
        } else {
            tileY += offset;
        }
        return posX >> 3 == tileX && posY >> 3 == tileY;
    }

    /**
     * The index of the first enemy the hero can reach: visible, in state 1, 10 or 11 and with hp
     * left; -1 if there is none.
     */
    int reachableEnemy() {
        Actor[] actors = canvas.actors;
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (!a.hidden && (a.state == 1 || a.state == 10 || a.state == 11) && a.hp > 0) {
                for (int dir = 0; dir < 12; dir++) {
                    if (canReach(i, dir)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The hero's keys on the map: the direction keys walk, 5 talks to or attacks the one in front
     * and ends a waiting event, 0 throws the held item at an enemy.
     */
    void handleKey(int key) {
        switch (key) {
            case XConnection.keyUpCode:
            case Canvas.KEY_NUM2:
                keyDirection = 0;
                break;
            case XConnection.keyDownCode:
            case Canvas.KEY_NUM8:
                keyDirection = 1;
                break;
            case XConnection.keyLeftCode:
            case Canvas.KEY_NUM4:
                keyDirection = 2;
                break;
            case XConnection.keyRightCode:
            case Canvas.KEY_NUM6:
                keyDirection = 3;
                break;
            case XConnection.keyFireCode:
            case Canvas.KEY_NUM5:
                if (canvas.actionPending) {
                    // events of kinds 6 to 8 wait for this key
                    canvas.endAction();
                    return;
                }
                // No talk or attack while walking.
                if (!moving) {
                    interact();
                }
                break;
            case Canvas.KEY_NUM0:
                if (canvas.actionPending) {
                    // events of kind 9 wait for this key
                    canvas.endAction();
                    return;
                }
                // A throw needs the hero standing, no mover of its own in flight, and a gem held.
                if (!moving && !busy && canvas.gemItemId != 0) {
                    throwItem();
                }
                break;
            default:
                break;
        }
    }

    void onKeyRelease() {
        keyDirection = -1;
    }

    /**
     * Attacks the enemy in reach by starting its event (its linkId), or talks to the actor in
     * front: its talkText (a kind-8 object's is its linkId), or the task it gives or takes.
     */
    private void interact() {
        if (canvas.hasSecondaryKey) {
            int index = reachableEnemy();
            if (index != -1) {
                Actor target = canvas.actors[index];
                int dx = target.posX - posX;
                int dy = target.posY - posY;
                // The hero turns to the enemy along the larger difference; a tie turns it up or
                // down.
                if (Math.abs(dx) > Math.abs(dy)) {
                    setDirection(dx < 0 ? 2 : 3);
                } else {
                    setDirection(dy < 0 ? 0 : 1);
                }
                // an event already done does not start again
                if (target.linkId >= 0 && target.linkId < canvas.eventData.length
                        && canvas.eventData[target.linkId][5] == 0) {
                    canvas.enterScene(target.linkId);
                }
                return;
            }
        }
        Actor target = actorAt((posX >> 3) + directionX(direction), (posY >> 3) + directionY(direction));
        if (target == null || target.kind == 0 || target.talkText == 0) {
            return;
        }
        // the one talked to turns to the hero
        target.setDirection(direction == 0 ? 1 : (direction == 1 ? 0 : (direction == 2 ? 3 : 2)));
        talkTarget = target;
        if (target.kind == 13) {
            // the offering panel's counts: row 0 the yellow roses and violets (items 23, 24) held, row 1
            // those chosen to give; none held leaves it null
            canvas.flowerCounts = null;
            short[][] bag = canvas.bagItems;
            for (int i = 0; bag != null && i < bag[0].length; i++) {
                if (bag[0][i] == 23 || bag[0][i] == 24) {
                    if (canvas.flowerCounts == null) {
                        canvas.flowerCounts = new int[2][2];
                    }
                    // bag[0] holds item ids and bag[1] their counts; item 23 goes to column 0 and
                    // item 24 to column 1.
                    canvas.flowerCounts[0][bag[0][i] - 23] = bag[1][i];
                }
            }
        }
        canvas.talkActorKind = target.kind;
        canvas.loadText(target.kind == 8 ? target.linkId : target.talkText);
        // The task offer and report come after the text is loaded.
        canvas.offerTask(target.id);
        canvas.reportTask(target.id);
    }

    /**
     * Throws the held gem (17 or 18, used up) at the enemy in reach, which is beaten by it; its
     * event ends when the mover does (endThrow).
     */
    private void throwItem() {
        int index = reachableEnemy();
        if (index == -1) {
            return;
        }
        Actor target = canvas.actors[index];
        int owner = -1;
        // owner is this actor's index in actors, or -1 if it is not there.
        for (int i = 0; i < canvas.actors.length; i++) {
            if (canvas.actors[i] == this) {
                owner = i;
            }
        }
        busy = true;
        thrownAt = target;
        // The mover flies from the middle of this sprite's height to the middle of the target's.
        canvas.addMover(posX, posY - spriteHeight / 2, target.posX, target.posY - target.spriteHeight / 2, owner);
        // on the map GameCanvas.useItem takes only the gems 17 and 18 out of the bag
        canvas.useItem(canvas.gemItemId, 0);
        canvas.findGemItem();
        // The target's hp drops to 0 at once, so reachableEnemy no longer picks it while the mover
        // flies, and its own update takes it out of the fighting states.
        target.hp = 0;
    }

    /**
     * The enemy beaten by the throw: its event, not yet done, ends at once as after a won fight
     * (GameCanvas.endAction: it is hidden, the next event starts).
     */
    private void endThrow() {
        int eventId = thrownAt.linkId;
        // Cleared before the scene starts, so the throw's event is entered at most once.
        thrownAt = null;
        if (eventId >= 0 && eventId < canvas.eventData.length && canvas.eventData[eventId][5] == 0) {
            canvas.enterScene(eventId);
            canvas.endAction();
        }
    }

    private boolean hasMover() {
        int[][] movers = canvas.moverStates;
        for (int i = 0; i < movers.length; i++) {
            // Column 0 is 1 while a mover flies and column 6 holds the index in actors of the one
            // that threw it, -1 for none; throwItem stores that index, so it must match this
            // actor's slot.
            if (movers[i][0] == 1 && movers[i][6] != -1 && canvas.actors[movers[i][6]] == this) {
                return true;
            }
        }
        return false;
    }

    private void syncSprite() {
        sprite.posX = posX;
        sprite.posY = posY;
    }

    /**
     * Draws the character on the map, its feet at its position.
     */
    void draw(Graphics g) {
        if (hidden) {
            return;
        }
        // The camera offset turns map pixels into screen pixels.
        sprite.paintFrame(g, posX + canvas.cameraX, posY + canvas.cameraY);
    }
}
