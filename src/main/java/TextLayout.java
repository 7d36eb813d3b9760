import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    private GameCanvas renderer; //reference to canvas
    private String text; //text to be drawn

    private int scrollOffset; //offset for scrolling

    private int width;  //width of a text block

    private int offsetCache; 

    private int lineCountCache;

    private int lineHeight;

    /** Characters at which lines can be broken. */
    private char[] breakChars; //what the wrapper treats as break points
    private short[] lineSpans; //pairs of (start index, length), one pair per line

    public TextLayout(GameCanvas renderer) {
        this.renderer = renderer;
        lineCountCache = 0;
        lineHeight = 0;
        offsetCache = 0;
        width = 0;
        scrollOffset = 0;
        //basic characters to break lines;
        breakChars = new char[]{' ','@','-','_'};
    }

    /** Paints the text block to the screen at the given y offset. */
    public final void paint(Graphics g, int x, int y, int height, int anchor) {
        // does not assume complete block is visible
        int lastY = y + height - scrollOffset;
        int i = 0;
        int len = lineSpans.length;
        // the block always starts at a left margin of 10 pixels
        int startX = 10;
        //setting text flags
        if ((anchor & Graphics.HCENTER) > 0) //center
            startX += (width >> 1);
        else if ((anchor & Graphics.RIGHT) > 0) //right aligned
            startX += width;



        //clip text box
        int[] origClip = new int[4];
        origClip[0] = g.getClipX(); origClip[1] = g.getClipY();
        origClip[2] = g.getClipWidth(); origClip[3] = g.getClipHeight();
        // The clip uses the same fixed 10-pixel left margin as startX and is restored after
        // drawing.
        g.setClip(10, y, width, height );
        //draw each line of the wrapped text in the box
        for(; i < len && y <= lastY; i+=2) {
            String str;
            short off = lineSpans[i];
            short cnt = lineSpans[i + 1];
            //clips carriage return from the text
            if (cnt > 0) {
                // A '\r' before '\n' stays inside the span and is dropped here; getLine does the
                // same.
                if (text.charAt(off + cnt - 1) == '\r')
                    str = text.substring(off, off + cnt - 1);
                else
                    str = text.substring(off, off + cnt);
                renderer.drawString(g, str, startX, y + scrollOffset, anchor);
            }
            y += lineHeight;
        }
        g.setClip(origClip[0],origClip[1],origClip[2],origClip[3]);
    }
    /**
     * Breaks s into lines no wider than width pixels in the renderer's font and returns the line
     * count; paint, getLine and getLineCount read the spans built here.
     */
    public final int wrap(String s, int width) {
        text = s;

        int strLen = s.length();
        this.width = width;
        this.lineHeight = renderer.getFontHeight();

        short[] brkInd2D;
        brkInd2D = null;
        int cnt = 0;
        // Both passes run the same wrapping logic: the first only counts span entries, the second
        // fills the sized array, so the two must stay identical.
        for(int i = 0; i < 2; i++) {
            int ind0 = 0, ind;
            cnt = 0;
            boolean crFlag;
            while(ind0 < strLen) { //wrap step
                ind0 = ind = ind0;
                crFlag = false;
                int curWidth = 0, charWidth, breakInd;
                while(curWidth <= width && ind < strLen) { //while there is still space in this line
                    char currChar = text.charAt(ind);
                    // At the end of the string currChar becomes '\n', which forces a break; crFlag
                    // then moves ind0 past strLen and ends the outer loop.
                    while (ind0 == ind && currChar == ' ') {
                        //skip leading spaces of the line
                        ind0++;
                        ind++;
                        currChar = ind < strLen ? text.charAt(ind) : '\n';
                    }
                    if(currChar == '\n') {
                        crFlag = true;
                        break;
                    }
                    //computing current width of the line in pixels
                    charWidth = renderer.charWidth(currChar);
                    if (curWidth+charWidth > width)
                        break;
                    ind++;
                    curWidth += charWidth;
                }


                // ind is the first character that did not fit; a break at a space drops the space,
                // while '@', '-' or '_' stay on the line. A break at the line start is ignored, so
                // a word wider than the line is cut at the width.
                if (!crFlag && ind < strLen) { //computing last character of the line
                    breakInd = -1;
                    for(int j = 0; j < breakChars.length; j++) {
                        int lastInd = text.lastIndexOf(breakChars[j], ind);
                        breakInd = Math.max(lastInd, breakInd);
                    }
                    if (breakInd != -1 && breakInd > ind0 && breakInd < ind) {
                        ind = breakInd;
                        if (text.charAt(breakInd) == ' ')
                            crFlag = true;
                        else
                            ind++;
                    }
                }

                if (brkInd2D != null) { //second pass: store the line
                    // Offsets and lengths are stored as short, so text positions must stay below
                    // 32768.
                    brkInd2D[cnt] = (short)ind0;
                    brkInd2D[cnt + 1] = (short)(ind - ind0);
                }
                cnt += 2; //each line takes a start index and a length
                ind0 = ind + (crFlag ? 1 : 0);//where the next line starts, skipping the newline or break space
            }
            if (i == 0) {
                brkInd2D = new short[cnt]; //the first pass only counts the lines
            }
        }
        lineSpans = brkInd2D;
        // Two entries per line, e.g. 6 entries give 3 lines.
        return ((lineSpans.length) >> 1);
    }
    /** Returns the number of lines in the text block. */
    public final int getLineCount() {
        return ((lineSpans.length) >> 1);
    }
    /** Returns the height of a line in the text block, in pixels. */
    public final int getLineHeight() {
        return lineHeight;
    }
    /** Returns the text on a given line of the text block. */
    public final String getLine(int lineNumber) {
        String retval;
        lineNumber <<= 1;
        short off = lineSpans[lineNumber];
        short cnt = lineSpans[lineNumber + 1];
        if(cnt > 0) {
            if(text.charAt(off + cnt - 1) == '\r')
                retval = text.substring(off, off + cnt - 1);
            else
                retval = text.substring(off, off + cnt);
        } else
            retval = "";
        return retval;
    }
    public final void scroll(int scrollBy) {
        scrollOffset += scrollBy;
    }
    public final void reset() {
        offsetCache = 0;
        scrollOffset = 0;
    }

    /** Sets the scroll offset the text is painted at. */
    public final void setTop(int top) {
        scrollOffset = top;
    }
}
