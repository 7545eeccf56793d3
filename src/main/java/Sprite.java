/*
 * Parses one group blob into placeholder box frames, per-step animation tables and per-part
 * colours, then plays those animations and draws word-wrapped, colour-coded text. Animation state
 * sits in static per-slot arrays shared by every group. setAnimation records the calling group as
 * the slot's owner, updateAnimation advances the slot through the owner's table, and getFrame and
 * drawAnimation read the current frame back. Text flows through splitLines and wrapLine into a
 * Vector of lines, and drawLines then draws them. drawColor carries the colour from one line to
 * the next, so a line drawn after skipped ones still starts in the right colour.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sprite group: placeholder frames (plain boxes), animations, and parts (colour variants).
 * Animation slots are global: the group that last set a slot's animation provides its table.
 * Text is drawn with the MIDP font in the colour of the active part.
 */
public final class Sprite {

	///////////////////////////////////////////////////////////////////////////
	//                                 FIELDS                                //
	///////////////////////////////////////////////////////////////////////////

	/** Number of animation slots (slot numbers run to 396). */
	public static final int SLOTS = 400;

	/** Per slot: step index within the slot's current animation. */
	public static int[] slotFrames = new int[SLOTS];
	/** Per slot: updateAnimation calls left before the current step ends. */
	public static int[] timers = new int[SLOTS];
	/**
	 * Per slot: animation index into the owner group's anims table.
	 */
	static int[] slotAnims = new int[SLOTS];
	static boolean[] slotLoops = new boolean[SLOTS];
	/**
	 * Per slot: set when the last step's ticks run out, or when the animation has no steps. Only
	 * setAnimation clears it, so a looping animation keeps it true after its first cycle.
	 */
	static boolean[] slotDone = new boolean[SLOTS];
	/**
	 * Per slot: the group whose anims table slotAnims indexes. Null means nothing was ever set,
	 * and every getter treats such a slot as empty.
	 */
	static Sprite[] slotOwners = new Sprite[SLOTS];

	/** Extra pixels between text lines. */
	public static int lineGap = 1;
	/** Width of the widest line of the last measure() call. */
	public static int measuredWidth;
	/** Line count of the last drawString or drawTextBox call. */
	public static int textLines;

	/**
	 * Cached by font() on first use.
	 */
	static Font font;
	/**
	 * Text colour in force while drawing. drawLines resets it to the palette part, and ^d codes
	 * change it partway through a line.
	 */
	static int drawColor;

	/**
	 * Number of parts read from the last blob; a null blob sets it to 0.
	 */
	public int partCount;
	/** Per part: non-null while the part is loaded. */
	public Object[] frames;
	public int priority;

	/**
	 * Bounds the frame index in drawFrame; boxes holds four entries per frame.
	 */
	int frameCount;
	/** Per frame: width, height, offsetX, offsetY. */
	int[] boxes = new int[0];
	/** Per animation: frame index and ticks for each step. */
	int[][] anims = new int[0][];
	/** Per part: 0xRRGGBB. */
	int[] colors = new int[0];
	/**
	 * Part index whose colour frames and text start in. partColor falls back to part 0 when it is
	 * out of range.
	 */
	int palette;

	///////////////////////////////////////////////////////////////////////////
	//                                 LOADER                                //
	///////////////////////////////////////////////////////////////////////////

	public Sprite() {
	}

	/** Parses one group blob (see the resource format). A short blob keeps what was read. */
	public final void load(byte[] data, int offset) {
		// Reset before the null check, so a null blob leaves no parts. boxes, anims and colors
		// keep their earlier contents in that case.
		partCount = 0;
		frames = new Object[0];
		if (data == null) {
			return;
		}
		int p = offset;
		try {
			// Counts are read as unsigned bytes, so 0 to 255.
			partCount = data[p++] & 0xFF;
			frames = new Object[partCount];
			colors = new int[partCount];
			for (int i = 0; i < partCount; i++) {
				// Parts whose colour bytes are cut off by a short blob stay white.
				colors[i] = 0xFFFFFF;
			}
			frameCount = data[p++] & 0xFF;
			boxes = new int[frameCount * 4];
			for (int i = 0; i < frameCount; i++) {
				boxes[i * 4 + 0] = data[p++] & 0xFF;
				boxes[i * 4 + 1] = data[p++] & 0xFF;
				// Offsets are not masked, so they are signed: a byte of 0xFE gives -2.
				boxes[i * 4 + 2] = data[p++];
				boxes[i * 4 + 3] = data[p++];
			}
			int animCount = data[p++] & 0xFF;
			anims = new int[animCount][];
			for (int a = 0; a < animCount; a++) {
				// Pre-filled so a blob that ends early leaves the remaining animations with zero
				// steps rather than null tables. stepCount then reports 0 for them instead of
				// throwing.
				anims[a] = new int[0];
			}
			for (int a = 0; a < animCount; a++) {
				int steps = data[p++] & 0xFF;
				// Two entries per step: the frame index, then the tick count.
				int[] table = new int[steps * 2];
				for (int s = 0; s < steps * 2; s++) {
					table[s] = data[p++] & 0xFF;
				}
				anims[a] = table;
			}
			for (int i = 0; i < partCount; i++) {
				int r = data[p++] & 0xFF;
				int g = data[p++] & 0xFF;
				int b = data[p++] & 0xFF;
				// Packs the bytes as 0xRRGGBB. For example, r=0x12, g=0x34, b=0x56 gives 0x123456.
				colors[i] = (r << 16) | (g << 8) | b;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/** Marks part `part` as loaded. The other arguments are not used. */
	public final void setPart(int part, int a, int b, int c) {
		if (frames != null && part >= 0 && part < frames.length) {
			// The stored value is the part's colour, or white if colors is shorter than frames.
			// Only whether the entry is non-null is read elsewhere.
			frames[part] = new Integer(part < colors.length ? colors[part] : 0xFFFFFF);
		}
	}

	public final void finish() {
	}

	///////////////////////////////////////////////////////////////////////////
	//                                PALETTES                               //
	///////////////////////////////////////////////////////////////////////////

	public final void setPalette(int p) {
		palette = p;
	}

	public final int getPalette() {
		return palette;
	}

	/**
	 * An out-of-range part (for example, palette 5 with two parts) gives part 0's colour. It gives
	 * white when the group has no parts.
	 */
	final int partColor(int p) {
		if (p >= 0 && p < colors.length) {
			return colors[p];
		}
		if (colors.length > 0) {
			return colors[0];
		}
		return 0xFFFFFF;
	}

	///////////////////////////////////////////////////////////////////////////
	//                               ANIMATIONS                              //
	///////////////////////////////////////////////////////////////////////////

	final int stepCount(int anim) {
		// An unknown animation has zero steps, which setAnimation and updateAnimation treat as
		// already finished.
		if (anim < 0 || anim >= anims.length) {
			return 0;
		}
		return anims[anim].length / 2;
	}

	/**
	 * Starts animation `anim` in slot `slot`. The same animation already running unfinished in
	 * the slot (same group, same loop flag) is left running, so calling this every tick does not
	 * freeze it.
	 */
	public final void setAnimation(int slot, int anim, boolean loop) {
		// Slot numbers out of range are ignored without error.
		if (slot < 0 || slot >= SLOTS) {
			return;
		}
		// A finished run is restarted, because slotDone would otherwise keep a non-looping
		// animation stuck on its last step.
		if (slotOwners[slot] == this && slotAnims[slot] == anim && slotLoops[slot] == loop
				&& !slotDone[slot]) {
			return;
		}
		slotOwners[slot] = this;
		slotAnims[slot] = anim;
		slotLoops[slot] = loop;
		slotFrames[slot] = 0;
		slotDone[slot] = false;
		// An animation with no steps is finished at once and never advances.
		if (stepCount(anim) == 0) {
			slotDone[slot] = true;
			timers[slot] = 0;
		} else {
			// The first step's tick count. With the table {3,4, 5,2}, the slot shows frame 3 for 4
			// updates.
			timers[slot] = anims[anim][1];
		}
	}

	/** Advances the slot by one tick unless frozen. */
	public final void updateAnimation(int slot, boolean frozen) {
		// A frozen slot keeps both its step and its timer.
		if (frozen || slot < 0 || slot >= SLOTS || slotOwners[slot] == null) {
			return;
		}
		Sprite owner = slotOwners[slot];
		int anim = slotAnims[slot];
		int steps = owner.stepCount(anim);
		// Reached when the owner's tables changed after setAnimation, for example after a reload
		// with fewer animations.
		if (steps == 0) {
			slotDone[slot] = true;
			return;
		}
		// A finished non-looping animation stays on its last step.
		if (slotDone[slot] && !slotLoops[slot]) {
			return;
		}
		timers[slot]--;
		// A tick count of 0 makes the timer -1 here, so a 0-tick step lasts one update, the same
		// as a 1-tick step.
		if (timers[slot] > 0) {
			return;
		}
		int step = slotFrames[slot] + 1;
		// slotFrames is public, so a negative step written from outside also ends the cycle. Trace
		// {3,4, 5,2} without looping: after 4 updates it moves to step 1 for 2 updates, then step
		// 2 runs past the end, so the slot stays on step 1 with slotDone true.
		if (step >= steps || step < 0) {
			slotDone[slot] = true;
			if (!slotLoops[slot]) {
				slotFrames[slot] = steps - 1;
				timers[slot] = 0;
				return;
			}
			// A looping animation wraps to step 0. slotDone stays true from this point on.
			step = 0;
		}
		slotFrames[slot] = step;
		// Reads the owner's table, not the table of the group this was called on.
		timers[slot] = owner.anims[anim][step * 2 + 1];
	}

	/** True once the last step's ticks ran out; a looping animation after its first cycle. */
	public final boolean isAnimationFinished(int slot) {
		// A slot that was never set counts as finished, so callers that wait for it do not wait
		// forever.
		if (slot < 0 || slot >= SLOTS || slotOwners[slot] == null) {
			return true;
		}
		return slotDone[slot];
	}

	/** The slot's animation, or -1 if no animation was ever set in it. */
	public final int getAnimation(int slot) {
		if (slot < 0 || slot >= SLOTS || slotOwners[slot] == null) {
			return -1;
		}
		return slotAnims[slot];
	}

	/** The frame index the slot shows, or -1 if none. */
	public final int getFrame(int slot) {
		if (slot < 0 || slot >= SLOTS || slotOwners[slot] == null) {
			return -1;
		}
		Sprite owner = slotOwners[slot];
		int anim = slotAnims[slot];
		int step = slotFrames[slot];
		// Guards against a public slotFrames value, or an owner table that no longer has this
		// step.
		if (step < 0 || step >= owner.stepCount(anim)) {
			return -1;
		}
		return owner.anims[anim][step * 2];
	}

	public final void drawAnimation(Graphics g, int slot, int x, int y, int flags, int dx, int dy) {
		// The frame index comes from the slot's owner, but the box and colour come from the group
		// this is called on.
		int frame = getFrame(slot);
		if (frame >= 0) {
			drawFrame(g, frame, x, y, flags, dx, dy);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//                                 FRAMES                                //
	///////////////////////////////////////////////////////////////////////////

	/** Draws frame `frame` (a box in the active part's colour); flags & 1 mirrors it. */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		// A null Graphics or an unknown frame draws nothing.
		if (g == null || frame < 0 || frame >= frameCount) {
			return;
		}
		int w = boxes[frame * 4 + 0];
		int h = boxes[frame * 4 + 1];
		// Zero-sized boxes are skipped.
		if (w == 0 || h == 0) {
			return;
		}
		int ox = boxes[frame * 4 + 2];
		int oy = boxes[frame * 4 + 3];
		// Mirroring reflects the box about x. With x=50, ox=2 and w=10, the box covers 52 to 62
		// normally and 38 to 48 when mirrored.
		int px = (flags & 1) != 0 ? x - ox - w : x + ox;
		// The colour is the palette part's colour, whatever part frames marks as loaded.
		g.setColor(partColor(palette));
		g.fillRect(px + dx, y + oy + dy, w, h);
	}

	/** Map tile form: flags & 1 mirrors. */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		drawFrame(g, frame, x, y, flags, 0, 0);
	}

	/** Draws the frame of step `step` of this group's animation `anim`. */
	public final void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx,
			int dy) {
		// Also rejects unknown animations, since their stepCount is 0.
		if (step < 0 || step >= stepCount(anim)) {
			return;
		}
		drawFrame(g, anims[anim][step * 2], x, y, flags, dx, dy);
	}

	///////////////////////////////////////////////////////////////////////////
	//                                  TEXT                                 //
	///////////////////////////////////////////////////////////////////////////

	/** The MIDP font all text uses (created on first use, inside the running emulator). */
	static final Font font() {
		if (font == null) {
			// Created lazily because Font.getFont needs the MIDP runtime to be running.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	static final boolean isCode(String s, int i) {
		// '^' followed by a digit is a colour code. A trailing '^', or '^' before a non-digit, is
		// ordinary text. i must be below s.length().
		if (s.charAt(i) != '^' || i + 1 >= s.length()) {
			return false;
		}
		char c = s.charAt(i + 1);
		return c >= '0' && c <= '9';
	}

	/** Width of s in pixels, without ^d codes. */
	static final int textWidth(String s) {
		int w = 0;
		int n = s.length();
		for (int i = 0; i < n; i++) {
			if (isCode(s, i)) {
				// Skips the code's digit as well, so the code adds no width.
				i++;
				continue;
			}
			w += font().charWidth(s.charAt(i));
		}
		return w;
	}

	/** Lines of s broken at '|' and, when width > 0, wrapped at spaces to width. */
	static final Vector splitLines(String s, int width) {
		Vector lines = new Vector();
		// Null text yields no lines, so drawString(null) sets textLines to 0.
		if (s == null) {
			return lines;
		}
		int start = 0;
		while (true) {
			// Each '|' ends a paragraph. "a||b" gives three lines with an empty middle one, and a
			// trailing '|' gives an empty last line.
			int bar = s.indexOf('|', start);
			String para = bar < 0 ? s.substring(start) : s.substring(start, bar);
			wrapLine(para, width, lines);
			if (bar < 0) {
				break;
			}
			start = bar + 1;
		}
		return lines;
	}

	static final void wrapLine(String p, int width, Vector out) {
		int n = p.length();
		int start = 0;
		while (true) {
			// No wrapping, or the rest fits: the rest becomes one line. An empty paragraph still
			// adds one empty line.
			if (width <= 0 || textWidth(p.substring(start)) <= width) {
				out.addElement(p.substring(start));
				return;
			}
			int w = 0;
			int lastSpace = -1;
			int i = start;
			while (i < n) {
				if (isCode(p, i)) {
					// Colour codes are stepped over and cost no width.
					i += 2;
					continue;
				}
				char c = p.charAt(i);
				int cw = font().charWidth(c);
				// The i > start test puts at least one character on each line, even one wider than
				// width, so the loop always moves forward.
				if (w + cw > width && i > start) {
					break;
				}
				if (c == ' ') {
					lastSpace = i;
				}
				w += cw;
				i++;
			}
			if (i >= n) {
				out.addElement(p.substring(start));
				return;
			}
			// Breaks at the last space after start, or mid-word when there is none. With 6-pixel
			// characters and width 20, "ab cd" breaks at the space into "ab" and "cd".
			int end = lastSpace > start ? lastSpace : i;
			out.addElement(p.substring(start, end));
			start = end;
			// Leading spaces of the next line are dropped. The break space was already left out of
			// the previous line.
			while (start < n && p.charAt(start) == ' ') {
				start++;
			}
			// A paragraph that ends in spaces adds no extra empty line.
			if (start >= n) {
				return;
			}
		}
	}

	static final int blockHeight(int lines) {
		if (lines <= 0) {
			return 0;
		}
		// With 3 lines, a font height of 12 and lineGap 1, this is 36 + 2 = 38. There is no gap
		// after the last line.
		return lines * font().getHeight() + (lines - 1) * lineGap;
	}

	/** Applies the ^d codes of s to drawColor without drawing. */
	final void skipLine(String s) {
		int n = s.length();
		for (int i = 0; i < n; i++) {
			if (isCode(s, i)) {
				// Keeps drawColor in step when drawLines starts partway into the text.
				drawColor = partColor(s.charAt(i + 1) - '0');
				i++;
			}
		}
	}

	/** Draws one line with its top at top, placed horizontally by anchor. */
	final void drawLine(Graphics g, String s, int x, int top, int anchor) {
		// The width leaves out codes, so centring and right alignment match the pixels actually
		// drawn.
		int w = textWidth(s);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		int n = s.length();
		int segStart = 0;
		// Runs to i == n so the segment after the last code is drawn too.
		for (int i = 0; i <= n; i++) {
			boolean code = i < n && isCode(s, i);
			if (i == n || code) {
				if (i > segStart) {
					String seg = s.substring(segStart, i);
					g.setColor(drawColor);
					// Each segment is drawn top-left because the horizontal anchor was already
					// applied to x.
					g.drawString(seg, x, top, Graphics.TOP | Graphics.LEFT);
					x += font().stringWidth(seg);
				}
				if (code) {
					// The digit selects a part: "^2" switches to part 2's colour, or to part 0's
					// if there are fewer parts.
					drawColor = partColor(s.charAt(i + 1) - '0');
					i++;
					segStart = i + 1;
				}
			}
		}
	}

	/** Draws lines [first, first+count) as one block placed at x, y by anchor. */
	final void drawLines(Graphics g, Vector lines, int first, int count, int x, int y,
			int anchor) {
		// Every call starts in the palette part's colour. The skipped lines then replay their
		// codes.
		drawColor = partColor(palette);
		for (int i = 0; i < first; i++) {
			skipLine((String) lines.elementAt(i));
		}
		int h = blockHeight(count);
		int top = y;
		// Vertical anchors place the whole block. VCENTER with a 38-pixel block at y=80 gives a
		// top of 61, and BASELINE puts the first line's baseline at y.
		if ((anchor & Graphics.VCENTER) != 0) {
			top = y - h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - h;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			top = y - font().getBaselinePosition();
		}
		g.setFont(font());
		int pitch = font().getHeight() + lineGap;
		for (int i = 0; i < count; i++) {
			// The anchor is passed on, so each line is aligned horizontally on its own.
			drawLine(g, (String) lines.elementAt(first + i), x, top + i * pitch, anchor);
		}
	}

	/** Draws s ('|' breaks a line, ^d switches colour) without wrapping. Sets textLines. */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		// Width 0 turns off wrapping, so only '|' breaks lines.
		Vector lines = splitLines(s, 0);
		textLines = lines.size();
		// With a null Graphics, the call only counts lines into textLines.
		if (g != null) {
			drawLines(g, lines, 0, lines.size(), x, y, anchor);
		}
	}

	/**
	 * Word-wraps s to width. Mode 0 draws and returns the height, 1 returns the height only, 2
	 * draws lines [firstLine, firstLine+lineCount) (-1: from the first / all) and returns the
	 * height, 3 returns the line count. The flag is not used.
	 */
	public final int drawTextBox(Graphics g, String s, int x, int y, int width, int firstLine,
			int lineCount, int anchor, int mode, boolean flag) {
		Vector lines = splitLines(s, width);
		int n = lines.size();
		textLines = n;
		// Mode 3 returns before any height or font work.
		if (mode == 3) {
			return n;
		}
		// The height covers all the lines, even when mode 2 draws only some of them.
		int height = blockHeight(n);
		if (mode == 1 || g == null) {
			return height;
		}
		// Every mode other than 1 and 3 honours firstLine and lineCount. With 5 lines, firstLine 3
		// and lineCount 4 draw 2 lines; firstLine 7 clamps to 5 and draws none.
		int first = firstLine >= 0 ? firstLine : 0;
		if (first > n) {
			first = n;
		}
		int count = lineCount >= 0 ? lineCount : n - first;
		if (first + count > n) {
			count = n - first;
		}
		drawLines(g, lines, first, count, x, y, anchor);
		return height;
	}

	/** Sets measuredWidth to the width of the widest line of s. */
	public final void measure(String s) {
		// Codes add no width, and '|' starts a new line, but nothing is wrapped.
		Vector lines = splitLines(s, 0);
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, textWidth((String) lines.elementAt(i)));
		}
		measuredWidth = w;
	}

	public final int getGlyphHeight(int ch) {
		// Every character reports the font's line height; ch is not read.
		return font().getHeight();
	}
}
