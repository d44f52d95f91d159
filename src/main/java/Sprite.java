/*
 * Draws animated sprites built from rectangular parts of one image. partData holds each part as
 * four values: x, y, width and height in the image. For each frame code, frameParts lists the
 * parts to draw, each with a transform and an offset. frames lists, for each animation, its
 * sequence of frame codes. setData installs the tables and selects animation 0; setFrame picks an
 * animation, nextFrame steps through its codes, and paint or paintFrame draws the current code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    short[] partData;
    short[][] frameParts;
    short[][] frames;
    int frameIndex;
    int subFrame;
    Image image;
    int posX;
    int posY;
    int offsetX;
    int offsetY;
    int anchorX;
    int anchorY;
    boolean atEnd;
    int frameCode;


    public Sprite(Image image, short[] partData, short[][] frameParts, short[][] frames) {
        setData(image, partData, frameParts, frames);
    }

    public void setData(Image image, short[] partData, short[][] frameParts, short[][] frames) {
        // operation records how far setup got (0 while converting and storing, 1 for the default
        // table, 2 for setFrame), so the printed error names the failing step.
        int operation = 0;
        try {
            //convert from signed bytes to unsigned bytes
            for (int i = partData.length; --i >= 0;) {
                if (partData[i] < 0) {
                    partData[i] &= 0xff;
                }
            }
            this.image = image;
            this.partData = partData;
            this.frameParts = frameParts;
            this.frames = frames;
            this.atEnd = false;
            operation = 1;
            // With no animation table, a single animation holding only frame code 0 is used, so
            // setFrame(0) and the paint methods always have an entry to index.
            if (this.frames == null || this.frames.length == 0) {
                this.frames = new short[][]{{0}};
            }
            operation = 2;
            this.setFrame(0);
        } catch (Exception e) {
            System.out.println("spriteErro:" + operation + e.toString());
        }
    }

    void paintFrame(Graphics g, int x, int y) {
         if (frameIndex < 0 || frameIndex >= frames.length || frames[frameIndex].length == 0) {
         return; 
         }
         
        // After setFrame, subFrame is -1 until nextFrame runs; painting clamps it to 0 and keeps
        // that value, so the animation's first code is shown.
        if (subFrame < 0) {
            subFrame = 0;
        }
        paintModules(g, x, y, frames[frameIndex][subFrame]);
    }

    void paint(Graphics g) {
        paintFrame(g, posX + offsetX, posY + offsetY);
    }

    void paintModules(Graphics g, int x, int y, int frameCode) {
        int moduleStartID = 0;
        try {
            // each module entry is four shorts: part id, transform, x offset, y offset
            for (int moduleCount = frameParts[frameCode].length >> 2, moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++) {
                int pos = moduleIndex<<2;
                // The part id selects a four-value record in partData; a negative id is read as an
                // unsigned byte, e.g. -3 becomes 253 and then index 1012.
                moduleStartID = frameParts[frameCode][pos++];
                if (moduleStartID < 0) {
                    moduleStartID &= 0xff;
                }
                moduleStartID = moduleStartID << 2;
                short transform = frameParts[frameCode][pos++];
                short partOffsetX = frameParts[frameCode][pos++];
                short partOffsetY = frameParts[frameCode][pos];

                int partX = partData[moduleStartID++];
                if (partX < 0) {
                    partX &= 0xff;
                }
                int partY = partData[moduleStartID++];
                if (partY < 0) {
                    partY &= 0xff;
                }
                short partWidth = partData[moduleStartID++];
                short partHeight = partData[moduleStartID];
                GameCanvas.drawTransformed(g, image, partOffsetX + x, partOffsetY + y, partX, partY, partWidth, partHeight, transform);
                g.setClip(0, 0, 240, 320);
            }
        } catch (Exception e) {
            System.out.println("moduleStartID=" + moduleStartID);
            System.out.println(e.toString());
        }
    }

    void nextFrame() {
        if (frameIndex < 0 || frameIndex >= frames.length || frames[frameIndex].length == 0) {
            return;
        }
        // atEnd is true only on the step that wraps from the last code back to the first; with
        // three codes, leaving index 2 sets it and returns to index 0, while the -1 left by
        // setFrame moves to 0 without setting it.
        if (subFrame == frames[frameIndex].length - 1) {
            this.atEnd = true;
        } else {
            this.atEnd = false;
        }
        if (subFrame == frames[frameIndex].length - 1 || subFrame < 0) {
            subFrame = 0;
        } else {
            ++subFrame;
        }
        frameCode = frames[frameIndex][subFrame];
    }

    int frameCount() {
        return frames[frameIndex].length;
    }

    void setFrame(int frameIndex) {
        if (frameIndex >= frames.length || frameIndex < 0) {
            return;
        }
        this.frameIndex = frameIndex;
        this.atEnd = false;
        // -1 marks that no code has been stepped to yet, so the next nextFrame lands on index 0.
        this.subFrame = -1;
        this.frameCode = frames[this.frameIndex][0];
    }
}
