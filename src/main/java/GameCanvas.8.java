import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random;

    public static int[] palette;

    public static int[] durations;

    public static int frameCounter;

    public static Sprite[] sprites;

    public static boolean cheatEnabled;

    public static int score;

    public static int counter;

    public static boolean dirty;

    public static int[] mapCells;

    public static int[] cellCodes;

    public static byte mode;

    public static int colorIndex;

    public static int[] state2;

    static {
        int ai[] = new int[10];

        ai[0] = 0x0cc326;
        ai[1] = 0xff0000;
        ai[2] = 0xffd200;
        ai[3] = 255;
        ai[4] = 0xfbaf5d;
        ai[5] = 0xffffff;
        ai[6] = 0xffffff;
        ai[7] = 0xffffff;
        ai[8] = 0xffffff;
        ai[9] = 0xffffff;
        palette = ai;

        int ai1[] = new int[4];

        ai1[0] = 25;
        ai1[1] = 31;
        ai1[2] = 13;
        ai1[3] = 19;
        durations = ai1;
        frameCounter = 0;
        sprites = new Sprite[30];
        cheatEnabled = false;
        score = 0;
        {
            random = new Random();
        }
    }

    public static final boolean updateSlot(int slot) {
        int i = slot + 13;
        // Per-slot values sit in blocks of 47 starting at index 76 (offsets 0, 47, 94, 141, 188,
        // 235, 282, 329, 376, 423), so slot must stay below 47.
        switch (state2[76 + slot + 47]) {
            case 0:
                if(state2[40] == 1){
                    int shipSlot = 0;
                    // Slots 0 to 3 are never searched, so a shipSlot of 0 means no match was
                    // found.
                    for(int a= 4; a < state2[32]; a++){
                        if(state2[76 + a + 0] == 1){
                            shipSlot = a;
                            break;
                        }
                    }
                    if(shipSlot > 0 && (state2[76 + shipSlot + 47] == 2 || state2[76 + shipSlot + 47] == 3)){
                        state2[68] = 1;
                        state2[69] = shipSlot;

                        // The y values are negated so the angle is measured with y growing upward.
                        state2[3] = angleBetween(state2[9], -state2[10], (state2[76 + shipSlot + 188] + state2[76 + shipSlot + 282]) / 2, -state2[76 + shipSlot + 235]);
                    }
                }

                state2[19] = 2;

                byte byte0 = 3;

                if(sprites[24].getAnimation(0) == 14){
                    byte0 = 4;
                }

                sprites[24].setAnimation(0, byte0, false);

                state2[75] = 2;
                state2[5] = state2[56] = state2[50];

                if(state2[18] == 3 && state2[61] == 1){
                    state2[18] = 0;
                }

                // Integer math truncates; for example 100 * 30 / 10 = 300 and 100 * 20 / 50 = 40.
                state2[4] = state2[49] * 30 / 10;
                state2[73] = state2[49] * 20 / 50;
                state2[74] = 5;

                if(state2[28] == 2 || state2[28] == 3){
                    state2[4] = state2[48] * 30 / 10;
                    state2[73] = state2[48] * 20 / 50;
                    state2[74] = 5;
                    state2[18] = state2[28];
                    state2[28] = 0;
                    state2[61] = 0;

                    sprites[24].resetAnimation(0);

                    for(int a = 0; a < 4; a++){
                        sprites[26].setAnimation(9 + a, (state2[18] == 2) ? (14 + a) : (18 + a), true);
                    }
                    state2[64] = state2[18];
                    state2[65] = 30;
                }
                break;
            case 4:
            case 5:
            default:
                break;

            case 2:
                // Cases 2 and 3 clear the counter at offset 94 the same way and differ only in
                // their else branch.
                if(state2[18] == 2 || state2[18] == 3){
                    if(state2[18] == 2){
                        state2[18] = 0;
                        state2[4] = state2[49];
                    }else{
                        state2[61] = 1;
                    }
                    state2[76 + slot + 94] = 0;
                    sprites[26].setAnimation(i, 0, false );
                }else{
                    state2[76 + slot + 94] -= state2[2];

                    sprites[26].setAnimation(i, 5 + state2[76 + slot + 423], false);
                }
                break;

            case 3:
                if(state2[18] == 2 || state2[18] == 3){
                    if(state2[18] == 2){
                        state2[18] = 0;
                        state2[4] = state2[49];
                    }else{
                        state2[61] = 1;
                    }
                    state2[76 + slot + 94] = 0;
                    sprites[26].setAnimation(i, 0, false );
                }else{
                    state2[76 + slot + 376] = state2[76 + slot + 141];
                    state2[76 + slot + 141] = 0;

                    state2[76 + slot + 94] -= state2[2];

                    sprites[26].setAnimation(i, 28 + state2[76 + slot + 423], false);
                }
                break;

            case 1:
                state2[56] -= state2[54];

                if(state2[56] < 0){
                    state2[56] = 0;
                }

                if(state2[5] > 0){
                    state2[5] = 0;
                }
                break;
        }

        if(state2[76 + slot + 47] == 2 || state2[76 + slot + 47] == 3 || state2[76 + slot + 47] == 4 || state2[76 + slot + 47] == 5){
            // A value of 2 at offset 423 marks that the next subtraction of state2[2] will take
            // the counter to zero or below.
            if(state2[76 + slot + 94] <= state2[2]){
                state2[76 + slot + 423] = 2;
            }else{
                if(state2[76 + slot + 423] == 0){
                    state2[76 + slot + 423] = 1;
                }
            }

            if(state2[76 + slot + 94] <= 0){
                spawnEnemy(slot);
            }

        }

        if(state2[76 + slot + 47] == 1){
            state2[4] -= state2[53];
        }else{
            state2[4] -= state2[52];
        }

        // state2[4] never ends a call below 1024.
        if(state2[4] < 1024){
            state2[4] = 1024;
        }
        return true;
    }

    public static final void steerAngle(int slot){
        int angle = 0;
        int prevAngle = state2[3];
        // Two or more newly set contact bits reverse the heading instead of reflecting it.
        if(bitCount(state2[37]) > 1){
            state2[3] = (state2[3] + 180) % 360;
        } else if(slot == 0 && bitCount(state2[38]) == 1){
            // This maps state2[9] linearly across the edge's x span, so the endpoint at offset 282
            // gives (180 - state2[29]) / 2.
            state2[3] = (180 - state2[29]) / 2 + (state2[76 + slot + 282] - state2[9]) * state2[29] / (state2[76 + slot + 282] - state2[76 + slot + 188]);
        }else{
            int hitX;
            int hitY;
            if(state2[76 + slot + 188] != state2[76 + slot + 282]) {
                // The >> 8 drops 8 fractional bits so both sides compare in whole units.
                if(state2[9] > (state2[7] >> 8)){
                    hitX = (state2[76 + slot + 188] > state2[76 + slot + 282]) ? state2[76 + slot + 188] : state2[76 + slot + 282];
                }else{
                    hitX = (state2[76 + slot + 188] < state2[76 + slot + 282]) ? state2[76 + slot + 188] : state2[76 + slot + 282];
                }
                hitY = (hitX == state2[76 + slot + 188]) ? state2[76 + slot + 235] : state2[76 + slot + 329];
            }else{
                if(state2[10] > (state2[8] >> 8)){
                    hitY = (state2[76 + slot + 235] > state2[76 + slot + 329]) ? state2[76 + slot + 235] : state2[76 + slot + 329];
                }else{
                    hitY = (state2[76 + slot + 235] < state2[76 + slot + 329]) ? state2[76 + slot + 235] : state2[76 + slot + 329];
                }
                hitX = (hitY == state2[76 + slot + 235]) ? state2[76 + slot + 188] : state2[76 + slot + 282];
            }

            int x2 = 0;
            int y2 = 0;
            if(hitX == state2[76 + slot + 188] && hitY == state2[76 + slot + 235]){
                x2 = state2[76 + slot + 282];
                y2 = state2[76 + slot + 329];
            }else{
                x2 = state2[76 + slot + 188];
                y2 = state2[76 + slot + 235];
            }

            // Reflect the heading about the direction of the hit edge
            angle = angleBetween(x2, y2, hitX, hitY);
            // This reflects about the edge as 2 * edge - heading; an edge at 0 with heading 30
            // gives -30, which becomes 330 below.
            state2[3] = (angle + (angle - state2[3])) % 360;

        }

        // Java's % keeps the sign of the dividend, so negatives need the +360 that follows.
        state2[3] %= 360;

        if(state2[3] < 0) {
            state2[3] += 360;
        }

        // Keep the heading away from exact vertical
        if((state2[3] >= 90 && state2[3] < 100) || (state2[3] >= 270 && state2[3] < 280)){
            state2[3] += 5;
        }

        if((state2[3] > 80 && state2[3] < 90) || (state2[3] > 260 && state2[3] < 270)){
            state2[3] -= 5;
        }

        // In this case the heading set above is discarded.
        if(state2[18] == 3 && bitCount(state2[38]) == 1 && (state2[76 + state2[36] + 47] == 2 || state2[76 + state2[36] + 47] == 3
                || state2[76 + state2[36] + 47] == 4 || state2[76 + state2[36] + 47] == 5)){
            state2[3] = prevAngle;
        }

    }

    /**
     * The offset is scaled by 4096 before dividing by the distance, giving a 0 to 4096 ratio that
     * lookupAngle turns into 0 to 89 degrees within the quadrant.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2){
        int angle = 0;
        int dist = distanceApprox(x1, y1, x2, y2);
        if(x2 >= x1){
            dist = ((x2 - x1) << 12) / dist;
            if(y2 >= y1){
                angle = lookupAngle(dist);
            }else{
                angle = 360 - lookupAngle(dist);
            }
        }else{
            dist = ((x1 - x2) << 12) / dist;
            if(y1 >= y2){
                angle = 180 + lookupAngle(dist);
            }else{
                angle = 180 - lookupAngle(dist);
            }
        }
        return angle;
    }

    /**
     * Returns the first i in 0..89 with sine(i) >= ang >= sine(i + 1), so it relies on sine() not
     * rising over that range; with no match it returns 0.
     */
    public static final int lookupAngle(int ang){
        int angle = 0;
        for(int i = 0; i < 90; i++){
            if(ang <= sine(i) && ang >= sine(i + 1)){
                angle = i;
                break;
            }
        }
        return angle;
    }

    public static final boolean onSegment(int x0, int y0, int x1, int y1, int x2, int y2){
        boolean a = false;
        // A nonzero cross product means the point is off the line, so the box checks below only
        // run for collinear points.
        if((x0 - x1) * (y2 - y1) - (x2 - x1) * (y0 - y1) != 0){
            return a;
        }
        if(!(((x1 < x2) ? x1 : x2) <= x0 && x0 <= ((x1 > x2) ? x1 : x2))){
            return a;
        }
        if(!(((y1 < y2) ? y1 : y2) <= y0 && y0 <= ((y1 > y2) ? y1 : y2))){
            return a;
        }
        a = true;
        return a;
    }

    public static final boolean boundsOverlap(int slot) {
        int lx = state2[76 + slot + 188] < state2[76 + slot + 282] ? state2[76 + slot + 188] : state2[76 + slot + 282];
        int ly = state2[76 + slot + 235] < state2[76 + slot + 329] ? state2[76 + slot + 235] : state2[76 + slot + 329];

        int lx2 = state2[76 + slot + 188] > state2[76 + slot + 282] ? state2[76 + slot + 188] : state2[76 + slot + 282];
        int ly2 = state2[76 + slot + 235] > state2[76 + slot + 329] ? state2[76 + slot + 235] : state2[76 + slot + 329];

        int rx = state2[7] >> 8 < state2[12] >> 8 ? state2[7] >> 8 : state2[12] >> 8;
        int ry = state2[8] >> 8 < state2[13] >> 8 ? state2[8] >> 8 : state2[13] >> 8;

        int rx2 = state2[7] >> 8 > state2[12] >> 8 ? state2[7] >> 8 : state2[12] >> 8;
        int ry2 = state2[8] >> 8 > state2[13] >> 8 ? state2[8] >> 8 : state2[13] >> 8;

        return rectsOverlap(lx, ly, lx2, ly2, rx, ry, rx2, ry2);
    }

    /**
     * Zero passes unchanged, and any other value nearer zero than 1048576 (1 << 20) is pushed out
     * to +/-1048576 with its sign kept.
     */
    public static final int clampMagnitude(int value) {
        if(value > 0 && value < 1048576){
            value = 1048576;
        }else if(value < 0 && value > -1048576){
            value = -1048576;
        }
        return value;
    }

    public static final boolean intersectLines(
            int ax, int ay, int bx, int by,
            int cx, int cy, int dx, int dy) {
        // This early return leaves state2[34] and state2[35] untouched.
        if(state2[71] > 0){
            return false;
        }

        boolean a = false;

        int x = 0;
        int y = 0;

        // With both lines vertical the result stays false but (0, 0) is still written below.
        if(ax == bx){
            if(cx != dx){
                a = true;

                x = ax;
                y = ((dy - cy) * x + (dx * cy - cx * dy)) / (dx - cx);
            }
        }else{
            if(cx != dx){
                a = true;

                int temp = 0;

                // A zero denominator means the lines are parallel, and cx is used as x.
                if((temp = (by - ay) * (dx - cx) - (dy - cy) * (bx - ax)) != 0){
                    x = ((dx * cy - cx * dy) * (bx - ax) - (bx * ay - ax * by) * (dx - cx)) / temp;
                }else{
                    x = cx;
                }
                y = ((by - ay) * x + (bx * ay - ax * by)) / (bx - ax);
            }else{
                a = true;

                x = cx;
                y = ((by - ay) * x + (bx * ay - ax * by)) / (bx - ax);
            }
        }

        state2[34] = x;
        state2[35] = y;

        return a;
    }

    public static final void updateCollisions() {
        int previousFlags = 0;

        state2[33] = 0;
        while(state2[33] < state2[32]){
            if(state2[76 + state2[33] + 0] == 1){
                if(onSegment(state2[9], state2[10], state2[76 + state2[33] + 188], state2[76 + state2[33] + 235], state2[76 + state2[33] + 282], state2[76 + state2[33] + 329])){
                    // state2[37] only gains bits for slots that were not touching on the previous
                    // pass, while state2[38] is replaced with the full current set. Shifts use the
                    // low 5 bits, so slots 32 and up share bits with lower ones.
                    if((state2[38] & (1 << state2[33])) == 0){
                        state2[37] |= 1 << state2[33];
                    }
                    previousFlags |= 1 << state2[33];
                }
            }
            state2[33]++;
        }
        state2[38] = previousFlags;
    }

    public static final void drawStripes(Graphics graphics, int[] palette) {
        for (int i = 0; i < 160;) {
            int randVal;
            // Masking the sign bit keeps the remainder in 0..6, so dir is -3..3 with 0 replaced by
            // 1, which drifts upward.
            int dir = (randVal = (random.nextInt() & 0x7fffffff) % 7 - 3) == 0 ? 1 : randVal;

            // colorIndex is clamped to 0..14, so the palette passed in needs at least 15 entries.
            colorIndex += dir;
            if(colorIndex < 0){
                colorIndex = 0;
            }else if(colorIndex > 14){
                colorIndex = 14;
            }

            graphics.setColor(palette[colorIndex < 0 ? 0 : colorIndex]);
            // Stripes are 3 to 12 rows tall, and the last is trimmed to end exactly at row 160.
            int stripeHeight = (random.nextInt() & 0x7fffffff) % 10 + 3;
            if(i + stripeHeight > 160){
                stripeHeight = 160 - i;
            }
            graphics.fillRect(0, i, 128, stripeHeight);

            i += stripeHeight;
        }
    }

}
