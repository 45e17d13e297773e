/*
 * Paints one frame of a tiled page onto a black view. It fits the scene canvas into the view with
 * a uniform scale, applies the display's mirroring and quarter-turn rotation, and then draws a
 * stretched base bitmap, the separate tiles and two optional measuring overlays. All drawing after
 * the transform is in canvas pixels. The grid and the calibration square are therefore sized from
 * the overlay's pixels-per-centimetre value and placed relative to the scene's view point. The
 * view keeps only reusable paints, matrices and a clip rectangle; everything it draws comes from
 * pageState, which is read once at the start of each draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.quavebex.direct.android.DirectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PageView extends View {
    /**
     * Frame to draw; if it is null or hidden, the next draw leaves the view plain black.
     */
    public FrameState pageState;
    public boolean paused;
    /**
     * Set while a ViewInvalidateTask is queued, so frames arriving before it runs share one redraw.
     */
    public boolean invalidatePending;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by the grid and calibration overlays, each of which sets its own colour and width
     * before drawing.
     */
    public final Paint strokePaint;
    /**
     * These matrices and the clip rectangle are reset and refilled on every draw rather than
     * allocated.
     */
    public final Matrix scaleMatrix = new Matrix();
    public final Matrix rotateMatrix = new Matrix();
    public final Rect clipRect = new Rect();

    public PageView(DirectActivity activity) {
        super(activity);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint = paint;
        // No offscreen layer, a black background matching the draw fill, and no focus.
        setLayerType(LAYER_TYPE_NONE, null);
        setBackgroundColor(Color.BLACK);
        setFocusable(false);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        FrameState frame = pageState;
        // Returning here leaves only the black fill on screen.
        if (frame == null || frame.hidden) return;
        SceneState scene = frame.scene;
        if (scene == null) return;

        double viewX = scene.viewX;
        double viewY = scene.viewY;
        int canvasW = scene.canvasW;
        int canvasH = scene.canvasH;
        int viewW = getWidth();
        int viewH = getHeight();
        DisplayTransform display = scene.display;
        int rotation = display.rotation;
        // At 90 or 270 degrees the canvas appears sideways, so its width and height swap when it
        // is fitted into the view.
        boolean rotated = rotation == 90 || rotation == 270;
        float sourceW = rotated ? canvasH : canvasW;
        float sourceH = rotated ? canvasW : canvasH;
        Matrix matrix = scaleMatrix;
        // A zero-sized canvas or an unmeasured view gets the identity matrix, so nothing is scaled
        // or rotated.
        if (sourceW <= 0f || sourceH <= 0f || viewW <= 0 || viewH <= 0) {
            matrix.reset();
        } else {
            // Example: a 1080×1920 view and an unrotated 1920×1080 canvas give scale min(0.5625,
            // 1.78) = 0.5625, so the canvas is drawn at 1080×607.5 and shifted down by (1920 −
            // 607.5)/2 = 656.25.
            float scale = Math.min(viewW / sourceW, viewH / sourceH);
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate((viewW - sourceW * scale) / 2f, (viewH - sourceH * scale) / 2f);
            Matrix rotate = rotateMatrix;
            rotate.reset();
            // Mirrors within the canvas, mapping x to canvasW − 1 − x.
            if (display.mirrored) {
                rotate.setScale(-1f, 1f);
                rotate.postTranslate(canvasW - 1f, 0f);
            }
            // Each case rotates about the origin and then shifts the result back into positive
            // coordinates; any other rotation value leaves only the mirroring.
            switch (rotation) {
                case 90:
                    rotate.postRotate(90f);
                    rotate.postTranslate(canvasH - 1f, 0f);
                    break;
                case 180:
                    rotate.postRotate(180f);
                    rotate.postTranslate(canvasW - 1f, canvasH - 1f);
                    break;
                case 270:
                    rotate.postRotate(270f);
                    rotate.postTranslate(0f, canvasW - 1f);
                    break;
            }
            // Pre-concatenation makes mirroring and rotation act on canvas points first, followed
            // by the fit scale and centring.
            matrix.preConcat(rotate);
        }

        canvas.save();
        canvas.concat(matrix);
        // The clip is set in canvas coordinates after the transform, so no bitmap spills outside
        // the canvas area.
        Rect clip = clipRect;
        clip.set(0, 0, canvasW, canvasH);
        canvas.clipRect(clip);
        DecodedTile decoded = frame.decodedTile;
        Paint paint = bitmapPaint;
        // The base image is stretched over the whole canvas, and the tiles are drawn on top of it.
        if (decoded != null) canvas.drawBitmap(decoded.bitmap, null, new Rect(0, 0, canvasW, canvasH), paint);
        int tileSize = scene.tile;
        // Each tile is placed at its cell index times tileSize plus the frame offset, at its own
        // pixel size.
        for (Object item : frame.tiles) {
            TileEntry entry = (TileEntry) item;
            canvas.drawBitmap((Bitmap) entry.value,
                    entry.key.tileX * tileSize + frame.offsetX,
                    entry.key.tileY * tileSize + frame.offsetY,
                    paint);
        }

        OverlayState overlay = frame.overlay;
        double pxPerCm = overlay.runtimePxPerCm;
        CalibOverlay calib = overlay.calib;
        GridOverlay grid = overlay.grid;
        boolean gridShow = grid.show;
        double gridStepCm = grid.stepCm;
        Paint strokePaint = this.strokePaint;
        if (gridShow && gridStepCm > 0.0 && pxPerCm > 0.0) {
            OverlayStyle style = grid.style;
            strokePaint.setColor(0xFF000000 | style.color);
            strokePaint.setStrokeWidth(style.lineWidth);
            strokePaint.setAlpha(
                    (int)(CodeUtils.clamp(style.opacity, 0.0, 1.0) * 255));
            float step = (float)(gridStepCm * pxPerCm);
            List<Line> lines;
            // Steps under one pixel would put a line on nearly every pixel, so no grid is drawn.
            if (step < 1f || canvasW <= 0 || canvasH <= 0) {
                lines = Collections.EMPTY_LIST;
            } else {
                lines = new ArrayList<Line>();
                // Thin out the lines when there would be more than 512 in one direction.
                int stride = 1;
                if (canvasW / step + 1f > 512f || canvasH / step + 1f > 512f) {
                    // Example: a canvas 2000 wide with step 2 would need 1001 lines, so stride =
                    // ceil(2000 / 2 / 512) = 2 and every second line is kept.
                    stride = (int)Math.ceil(Math.max(canvasW, canvasH) / step / 512f);
                    stride = Math.max(1, stride);
                }
                float worldX = (float)viewX;
                float worldY = (float)viewY;
                // Lines are anchored at the view point. With viewX 25 and step 10, the first index
                // is ceil(−2.5) = −2, giving x = 5, and the last index keeps x within canvasW.
                float firstVertical = (float)Math.ceil(-worldX / step);
                float lastVertical = (float)Math.floor((canvasW - worldX) / step);
                for (float index = firstVertical; index <= lastVertical; index += stride) {
                    float x = index * step + worldX;
                    lines.add(new Line(x, 0f, x, canvasH));
                }
                float firstHorizontal = (float)Math.ceil(-worldY / step);
                float lastHorizontal = (float)Math.floor((canvasH - worldY) / step);
                for (float index = firstHorizontal; index <= lastHorizontal; index += stride) {
                    float y = index * step + worldY;
                    lines.add(new Line(0f, y, canvasW, y));
                }
            }
            for (Line line : lines) {
                canvas.drawLine(line.x1, line.y1, line.x2, line.y2, strokePaint);
            }
        }
        // Returns the shared paint to full alpha after the grid's opacity setting.
        strokePaint.setAlpha(255);
        if (calib.show && calib.sizeCm > 0.0 && pxPerCm > 0.0) {
            OverlayStyle style = calib.style;
            strokePaint.setColor(0xFF000000 | style.color);
            strokePaint.setStrokeWidth(style.lineWidth);
            strokePaint.setAlpha(
                    (int)(CodeUtils.clamp(style.opacity, 0.0, 1.0) * 255));
            // The square's side is sizeCm converted to pixels, and the square is centred on the
            // view point.
            double sizePx = calib.sizeCm * pxPerCm;
            float half = (float)(sizePx / 2.0);
            float centerX = (float)viewX;
            float centerY = (float)viewY;
            float left = centerX - half;
            float top = centerY - half;
            float right = centerX + half;
            float bottom = centerY + half;
            canvas.drawRect(left, top, right, bottom, strokePaint);
            boolean ticks = style.ticks;
            boolean cross = style.cross;
            List<Line> lines = new ArrayList<Line>();
            float side = (float)sizePx;
            if (!(side <= 0f)) {
                float overlayHalf = side / 2f;
                float overlayLeft = centerX - overlayHalf;
                float overlayTop = centerY - overlayHalf;
                float overlayRight = centerX + overlayHalf;
                float overlayBottom = centerY + overlayHalf;
                if (ticks) {
                    float step = (float)pxPerCm;
                    float minorTick = Math.max(6f, side * 0.04f);
                    float majorTick = Math.max(12f, side * 0.08f);
                    // Ticks sit one centimetre apart out from the centre. Example: sizeCm 10 at 40
                    // px/cm gives side 400, half 200 and limit 5. Indexes ±1..±5 reach at most
                    // ±200 px, so all of them fit. Index ±5 uses the major length max(12, 32) =
                    // 32, and the others use max(6, 16) = 16.
                    int limit = (int)Math.ceil(calib.sizeCm / 2.0);
                    for (int index = -limit; index <= limit; index++) {
                        if (index == 0) continue;
                        float position = index * step;
                        if (Math.abs(position) > overlayHalf) continue;
                        // Every fifth tick is drawn longer.
                        float length = index % 5 == 0 ? majorTick : minorTick;
                        // Each index adds one inward tick on every edge: at that x on the top and
                        // bottom edges, and at that y on the left and right edges.
                        float tickX = centerX + position;
                        float tickY = centerY + position;
                        lines.add(new Line(tickX, overlayTop, tickX, overlayTop + length));
                        lines.add(new Line(tickX, overlayBottom, tickX, overlayBottom - length));
                        lines.add(new Line(overlayLeft, tickY, overlayLeft + length, tickY));
                        lines.add(new Line(overlayRight, tickY, overlayRight - length, tickY));
                    }
                }
                // The cross adds the two centre lines and both diagonals of the square.
                if (cross) {
                    lines.add(new Line(overlayLeft, centerY, overlayRight, centerY));
                    lines.add(new Line(centerX, overlayTop, centerX, overlayBottom));
                    lines.add(new Line(overlayLeft, overlayTop, overlayRight, overlayBottom));
                    lines.add(new Line(overlayLeft, overlayBottom, overlayRight, overlayTop));
                }
            }
            for (Line line : lines) {
                canvas.drawLine(line.x1, line.y1, line.x2, line.y2, strokePaint);
            }
        }
        // Drops the transform and the clip before the view finishes drawing.
        canvas.restore();
    }
}
