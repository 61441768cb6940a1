/*
 * Tests enemy behaviour on stage 1 by driving the game through Phone helpers and the shared static
 * GameCanvas state. Each test starts a fresh stage, finds a sprite by type, moves the player near
 * it and polls conditions with timeouts. The tests cover patrol and chase, attacks on the player,
 * knock-back, death and return home, and the player's lives running out into game over.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest
{
    /**
     * Returns the first of the spriteCount live sprites with this type, so a stage holding two of
     * one type yields the lower index; none fails the test.
     */
    static Sprite sprite(int typeId)
    {
        for (int i = 0; i < GameCanvas.spriteCount; i++)
        {
            if (GameCanvas.sprites[i].typeId == typeId)
            {
                return GameCanvas.sprites[i];
            }
        }
        throw new AssertionError("no sprite of type " + typeId);
    }

    @Test
    public void enemiesPatrolFarAwayAndChaseWhenNear()
    {
        GameCanvas canvas = Phone.stage1();
        Sprite bug = sprite(1);
        assertEquals(1, bug.kind);
        Phone.teleport(canvas, 19, 10);
        // A patrolling bug is in action 3 with steps 2; the chase check below relies on steps
        // leaving 2.
        Phone.waitFor("the bug on screen and patrolling", () -> GameCanvas.isOnScreen(bug) && bug.state == 3 && bug.steps == 2, 3000);
        int x = bug.x;
        Phone.waitFor("the patrol to move it", () -> bug.x != x, 2000);
        Phone.teleport(canvas, 23, 10);
        // Facing 4 means right, so the bug must face whichever side the player is on.
        Phone.waitFor("the chase", () -> bug.steps != 2 && bug.direction == (Phone.player().x > bug.x ? 4 : 2), 3000);
    }

    @Test
    public void anArmedEnemyAttacksThePlayer()
    {
        GameCanvas canvas = Phone.stage1();
        Sprite bat = sprite(2);
        // The constructor and reset() arm kinds 2 and above, so this also checks the bat's kind.
        assertTrue(bat.canAttack);
        Phone.teleport(canvas, 29, 10);
        int hp = Phone.player().hp;
        Phone.waitFor("the bat's attack", () -> Phone.player().hp < hp, 15000);
        // Expects exactly one 10-point hit, so a second hit before the check would fail it.
        assertEquals(hp - 10, Phone.player().hp);
    }

    @Test
    public void aSurvivingHitCostsHpAndKnocksAWalkerBackTheWayThePlayerFaces()
    {
        GameCanvas canvas = Phone.stage1();
        Sprite bug = sprite(1);
        Phone.teleport(canvas, 19, 10);
        Phone.waitFor("the bug on the ground", () -> GameCanvas.isOnScreen(bug) && bug.state == 3, 3000);
        Phone.key(Phone.SOFT_RIGHT);
        // Knock-back follows the player's facing, so it is forced after the key press; with speed
        // 2 the bug ends 10 to the right.
        Phone.player().direction = 4;
        int x = bug.x;
        GameCanvas.applyHitDamage(bug.screenX, bug.screenY, 10, 10);
        assertEquals(bug.maxHp - Phone.player().damage, bug.hp);
        assertEquals(10, bug.state);
        Phone.waitFor("the knock-back", () -> bug.state == 0, 2000);
        assertEquals(x + 5 * bug.speed, bug.x);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void beatenEnemiesDieAndComeBackHome()
    {
        GameCanvas canvas = Phone.stage1();
        Sprite bug = sprite(1);
        Phone.teleport(canvas, 23, 10);
        long end = System.currentTimeMillis() + 30000;
        while (bug.hp > 0 && System.currentTimeMillis() < end)
        {
            fightStep(canvas, bug);
        }
        assertTrue("the bug was beaten", bug.hp <= 0);
        // After death resetSprite returns the sprite to homeX with full hp.
        Phone.waitFor("the bug back at home with full hp", () -> bug.hp == bug.maxHp && bug.x == bug.homeX, 10000);
    }

    @Test
    public void theHurtPlayerLosesALifeRespawnsAtTheLastZeroCommandAndTheLastLifeEndsTheGame()
    {
        GameCanvas canvas = Phone.stage1();
        Phone.teleport(canvas, 4, 10);
        Phone.hold(Phone.RIGHT, 300);
        int lives = Phone.player().lives;
        hurt(5, 10);
        assertEquals(10, Phone.player().state);
        Phone.waitFor("a life lost and the respawn", () -> Phone.player().lives == lives - 1 && !GameCanvas.pendingRespawn && Phone.player().state == 0, 15000);
        // Respawn uses column 4, which times 16 gives x 64.
        assertEquals(4 * 16, Phone.player().x);
        assertEquals(Phone.player().maxHp, Phone.player().hp);
        Phone.waitFor("the respawn shield to end", () -> GameCanvas.inputEnabled, 5000);
        // With one life left, the next fatal hit must reach state 102, and FIRE then leads to 101.
        Phone.player().lives = 1;
        hurt(5, 10);
        Phone.waitFor("game over", () -> GameCanvas.gameState == 102, 15000);
        Phone.waitFor("the game-over picture in place", () -> canvas.gameOverY >= 100, 10000);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the title", () -> GameCanvas.gameState == 101, 3000);
    }

    /** Walks toward the sprite while it is out of reach, else turns to it and attacks. */
    static void fightStep(GameCanvas canvas, Sprite sprite)
    {
        // Uses the sprite's centre: x 100 and width 50 give 125, so a player at 80 is 45 away and
        // walks right.
        boolean right = sprite.x + sprite.width / 2 > Phone.player().x;
        if (Math.abs(sprite.x + sprite.width / 2 - Phone.player().x) > 40)
        {
            Phone.hold(right ? Phone.RIGHT : Phone.LEFT, 150);
            return;
        }
        canvas.executeCommand(right ? "Pright" : "Pleft");
        Phone.key(Phone.FIRE);
        Phone.sleep(450);
    }

    private static void hurt(int hp, int damage)
    {
        Phone.player().hp = hp;
        // Setting hp below the damage makes the hit fatal, and the 20 by 20 box starting 10 left
        // of viewX must cover the player.
        assertTrue(GameCanvas.checkCollisionHit(Phone.player().viewX - 10, Phone.player().viewY, 20, 20, damage));
    }
}
