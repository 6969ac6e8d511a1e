/*
 * Draws coin-themed store artwork onto an Android Canvas, built only from vector paths, circles,
 * ovals and gradients. drawAgsCoin and drawPackArt are the public entry points; drawPackArt paints
 * a glow, then picks one of four compositions by pack index and assembles it from private helpers
 * (pouch, vase, chest, coin stacks, coins, sparkles). Every helper draws through one shared static
 * Paint, so each one sets its style, color and shader before drawing and clears any shader
 * afterwards. Shapes are painted back to front, so the order of calls decides which pieces overlap
 * which.
 */
package com.zentavel.brikko;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class CoinArtRenderer {
    /**
     * Shared by every draw call; a shader left set on it would override setColor for later fills,
     * which is why each gradient fill is followed by setShader(null).
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CoinArtRenderer() {
    }

    public static void drawAgsCoin(Canvas canvas, float cx, float cy, float radius) {
        drawCoin(canvas, cx, cy, radius);
    }

    /**
     * Scales every offset and radius by size, so the whole composition grows with it; for example,
     * with size 100 the glow spans a radius of 118 around (cx, cy). Any packIndex of 0 or below
     * gets the pouch layout, and 3 or above gets the chest layout.
     */
    public static void drawPackArt(Canvas canvas, float cx, float cy, float size, int packIndex) {
        canvas.save();
        // Higher pack indices get a stronger glow alpha (85, 100, 115, 135), so richer packs read
        // brighter.
        int glow = packIndex >= 3 ? Color.argb(135, 250, 204, 21)
                : packIndex == 2 ? Color.argb(115, 245, 158, 11)
                : packIndex == 1 ? Color.argb(100, 56, 189, 248)
                : Color.argb(85, 251, 191, 36);
        paint.setStyle(Paint.Style.FILL);
        // The glow fades to fully transparent at its rim, so it blends into whatever is already on
        // the canvas rather than ending at a hard edge.
        paint.setShader(new RadialGradient(cx, cy, size * 1.18f, glow, Color.argb(0, 15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, size * 1.18f, paint);
        paint.setShader(null);

        if (packIndex <= 0) {
            // The pouch is drawn before its coins so the coins sit in front of it.
            drawPouch(canvas, cx - size * 0.16f, cy + size * 0.04f, size * 0.52f);
            drawCoin(canvas, cx + size * 0.34f, cy + size * 0.28f, size * 0.23f);
            drawCoin(canvas, cx + size * 0.14f, cy + size * 0.38f, size * 0.21f);
            drawCoin(canvas, cx + size * 0.48f, cy + size * 0.06f, size * 0.18f);
        } else if (packIndex == 1) {
            drawCoinStack(canvas, cx - size * 0.42f, cy + size * 0.42f, size * 0.25f, 4);
            drawCoinStack(canvas, cx + size * 0.02f, cy + size * 0.45f, size * 0.27f, 6);
            drawCoinStack(canvas, cx + size * 0.44f, cy + size * 0.4f, size * 0.23f, 5);
            drawSparkle(canvas, cx - size * 0.56f, cy - size * 0.36f, size * 0.14f, Color.rgb(254, 240, 138));
            drawSparkle(canvas, cx + size * 0.54f, cy - size * 0.28f, size * 0.13f, Color.rgb(125, 211, 252));
        } else if (packIndex == 2) {
            drawTreasureVase(canvas, cx - size * 0.08f, cy + size * 0.08f, size * 0.62f);
            drawCoinStack(canvas, cx + size * 0.48f, cy + size * 0.44f, size * 0.21f, 6);
            drawCoinStack(canvas, cx - size * 0.54f, cy + size * 0.45f, size * 0.2f, 4);
            drawSparkle(canvas, cx + size * 0.38f, cy - size * 0.48f, size * 0.17f, Color.rgb(253, 224, 71));
            drawSparkle(canvas, cx - size * 0.44f, cy - size * 0.35f, size * 0.14f, Color.WHITE);
        } else {
            // The side stacks go first so the chest, drawn next, overlaps their inner edges; the
            // two loose coins come after it and appear in front.
            drawCoinStack(canvas, cx - size * 0.62f, cy + size * 0.44f, size * 0.22f, 7);
            drawCoinStack(canvas, cx + size * 0.62f, cy + size * 0.44f, size * 0.22f, 7);
            drawRoyalChest(canvas, cx, cy + size * 0.12f, size * 0.66f);
            drawCoin(canvas, cx - size * 0.24f, cy + size * 0.48f, size * 0.19f);
            drawCoin(canvas, cx + size * 0.24f, cy + size * 0.48f, size * 0.19f);
            drawSparkle(canvas, cx, cy - size * 0.62f, size * 0.19f, Color.rgb(103, 232, 249));
            drawSparkle(canvas, cx - size * 0.58f, cy - size * 0.46f, size * 0.15f, Color.rgb(253, 224, 71));
            drawSparkle(canvas, cx + size * 0.58f, cy - size * 0.46f, size * 0.15f, Color.rgb(253, 224, 71));
        }
        // Pairs with the save() at the top of the method.
        canvas.restore();
    }

    /**
     * Outlines a rounded sack whose top edge is narrower than its bottom, then adds a gathered
     * neck and a tie band over the opening.
     */
    private static void drawPouch(Canvas canvas, float cx, float cy, float size) {
        Path body = new Path();
        body.moveTo(cx - size * 0.36f, cy - size * 0.58f);
        body.quadTo(cx - size * 0.92f, cy + size * 0.1f, cx - size * 0.68f, cy + size * 0.72f);
        body.quadTo(cx, cy + size * 0.92f, cx + size * 0.68f, cy + size * 0.72f);
        body.quadTo(cx + size * 0.92f, cy + size * 0.1f, cx + size * 0.36f, cy - size * 0.58f);
        body.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx - size, cy - size, cx + size, cy + size,
                Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), Shader.TileMode.CLAMP));
        canvas.drawPath(body, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width scales with size but never drops below 1.5 px; with size 20, 0.08 times
        // 20 gives 1.6, while with size 10 it gives 0.8, which is raised to 1.5.
        paint.setStrokeWidth(Math.max(1.5f, size * 0.08f));
        paint.setColor(Color.rgb(251, 191, 36));
        canvas.drawPath(body, paint);

        Path neck = new Path();
        neck.moveTo(cx - size * 0.35f, cy - size * 0.56f);
        neck.lineTo(cx - size * 0.52f, cy - size * 0.92f);
        neck.lineTo(cx, cy - size * 0.76f);
        neck.lineTo(cx + size * 0.52f, cy - size * 0.92f);
        neck.lineTo(cx + size * 0.35f, cy - size * 0.56f);
        neck.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(217, 119, 6));
        canvas.drawPath(neck, paint);
        paint.setColor(Color.rgb(250, 204, 21));
        // Drawn last so the band covers the seam where the neck meets the body.
        canvas.drawRoundRect(new RectF(cx - size * 0.42f, cy - size * 0.62f, cx + size * 0.42f, cy - size * 0.46f), size * 0.08f, size * 0.08f, paint);
    }

    /**
     * The three coins are drawn before the vase so its body hides their lower halves and they
     * appear to rise out of the mouth; the centre coin is the largest and highest.
     */
    private static void drawTreasureVase(Canvas canvas, float cx, float cy, float size) {
        drawCoin(canvas, cx - size * 0.24f, cy - size * 0.68f, size * 0.22f);
        drawCoin(canvas, cx + size * 0.22f, cy - size * 0.66f, size * 0.22f);
        drawCoin(canvas, cx, cy - size * 0.78f, size * 0.25f);

        Path vase = new Path();
        vase.moveTo(cx - size * 0.42f, cy - size * 0.58f);
        vase.lineTo(cx - size * 0.30f, cy - size * 0.30f);
        vase.cubicTo(cx - size * 0.92f, cy - size * 0.04f, cx - size * 0.76f, cy + size * 0.62f, cx - size * 0.32f, cy + size * 0.78f);
        vase.lineTo(cx + size * 0.32f, cy + size * 0.78f);
        vase.cubicTo(cx + size * 0.76f, cy + size * 0.62f, cx + size * 0.92f, cy - size * 0.04f, cx + size * 0.30f, cy - size * 0.30f);
        vase.lineTo(cx + size * 0.42f, cy - size * 0.58f);
        vase.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx - size * 0.6f, cy - size * 0.4f, cx + size * 0.6f, cy + size * 0.7f,
                Color.rgb(253, 224, 71), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
        canvas.drawPath(vase, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, size * 0.07f));
        paint.setColor(Color.rgb(254, 249, 195));
        canvas.drawPath(vase, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(14, 165, 233));
        // The horizontal band runs 0.6 of size to each side, wider than the body outline at that
        // height, so it reads as a rim wrapped around the vase.
        canvas.drawRoundRect(new RectF(cx - size * 0.6f, cy + size * 0.04f, cx + size * 0.6f, cy + size * 0.2f), size * 0.06f, size * 0.06f, paint);
    }

    /**
     * Layers lid, then a mound of five coins, then the box body and a front clasp; because the
     * body comes after the coins, it covers their lower parts so the coins look heaped inside the
     * chest.
     */
    private static void drawRoyalChest(Canvas canvas, float cx, float cy, float size) {
        Path lid = new Path();
        lid.moveTo(cx - size * 0.78f, cy - size * 0.18f);
        lid.lineTo(cx - size * 0.68f, cy - size * 0.76f);
        lid.quadTo(cx, cy - size * 0.92f, cx + size * 0.68f, cy - size * 0.76f);
        lid.lineTo(cx + size * 0.78f, cy - size * 0.18f);
        lid.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(124, 45, 18));
        canvas.drawPath(lid, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.8f, size * 0.08f));
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawPath(lid, paint);

        drawCoin(canvas, cx - size * 0.38f, cy - size * 0.22f, size * 0.20f);
        drawCoin(canvas, cx + size * 0.38f, cy - size * 0.22f, size * 0.20f);
        drawCoin(canvas, cx - size * 0.14f, cy - size * 0.30f, size * 0.22f);
        drawCoin(canvas, cx + size * 0.14f, cy - size * 0.30f, size * 0.22f);
        drawCoin(canvas, cx, cy - size * 0.40f, size * 0.22f);

        RectF body = new RectF(cx - size * 0.76f, cy - size * 0.14f, cx + size * 0.76f, cy + size * 0.62f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(body.left, body.top, body.right, body.bottom,
                Color.rgb(146, 64, 14), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(body, size * 0.12f, size * 0.12f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2.0f, size * 0.09f));
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(body, size * 0.12f, size * 0.12f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(34, 211, 238));
        // The clasp straddles the body's top edge, spanning cy - 0.22 size to cy + 0.14 size, so
        // it overlaps both lid and body.
        canvas.drawRoundRect(new RectF(cx - size * 0.15f, cy - size * 0.22f, cx + size * 0.15f, cy + size * 0.14f), size * 0.06f, size * 0.06f, paint);
    }

    /**
     * Each coin is drawn as a flattened disc: a darker rounded band for its edge, a gradient oval
     * for its face, and a lighter inner ring. A count of 0 or less draws nothing.
     */
    private static void drawCoinStack(Canvas canvas, float cx, float cy, float radius, int count) {
        float depth = radius * 0.42f;
        float offset = radius * 0.32f;
        for (int i = 0; i < count; i++) {
            // Each coin sits higher than the previous one and is painted over it, so the stack
            // grows upward; with radius 10, offset is 3.2, so the third coin (i = 2) is centred at
            // cy - 6.4.
            float y = cy - i * offset;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(180, 83, 9));
            // The edge band extends 0.9 depth below the face centre but only 0.2 above it, so it
            // shows as thickness beneath the face oval drawn next.
            canvas.drawRoundRect(new RectF(cx - radius, y - depth * 0.2f, cx + radius, y + depth * 0.9f), depth * 0.45f, depth * 0.45f, paint);
            paint.setShader(new LinearGradient(cx - radius, y - depth, cx + radius, y + depth,
                    Color.rgb(254, 240, 138), Color.rgb(245, 158, 11), Shader.TileMode.CLAMP));
            canvas.drawOval(new RectF(cx - radius, y - depth, cx + radius, y + depth), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.2f, radius * 0.10f));
            paint.setColor(Color.rgb(255, 251, 235));
            canvas.drawOval(new RectF(cx - radius * 0.72f, y - depth * 0.68f, cx + radius * 0.72f, y + depth * 0.68f), paint);
        }
    }

    /**
     * Paints an offset shadow disc, then the gradient face, a light inner ring and a diamond mark
     * in the centre, in that order so each layer covers the one before.
     */
    private static void drawCoin(Canvas canvas, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        // The shadow is shifted right and down by 8% and 12% of the radius; with radius 20 its
        // centre lands at (cx + 1.6, cy + 2.4), leaving a thin crescent visible past the face.
        canvas.drawCircle(cx + radius * 0.08f, cy + radius * 0.12f, radius, paint);
        paint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                Color.rgb(254, 240, 138), Color.rgb(234, 179, 8), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // With radius 5, 0.14 times the radius is only 0.7, so the 1.3 floor is used to keep the
        // ring visible on small coins.
        paint.setStrokeWidth(Math.max(1.3f, radius * 0.14f));
        paint.setColor(Color.rgb(255, 251, 235));
        canvas.drawCircle(cx, cy, radius * 0.74f, paint);
        Path gem = new Path();
        gem.moveTo(cx, cy - radius * 0.42f);
        gem.lineTo(cx + radius * 0.28f, cy);
        gem.lineTo(cx, cy + radius * 0.42f);
        gem.lineTo(cx - radius * 0.28f, cy);
        gem.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawPath(gem, paint);
    }

    /**
     * Builds a four-pointed star: its tips sit at distance size on each axis, and its inner
     * corners sit at 0.24 size on the diagonals, which gives the pinched sparkle shape.
     */
    private static void drawSparkle(Canvas canvas, float cx, float cy, float size, int color) {
        Path spark = new Path();
        spark.moveTo(cx, cy - size);
        spark.lineTo(cx + size * 0.24f, cy - size * 0.24f);
        spark.lineTo(cx + size, cy);
        spark.lineTo(cx + size * 0.24f, cy + size * 0.24f);
        spark.lineTo(cx, cy + size);
        spark.lineTo(cx - size * 0.24f, cy + size * 0.24f);
        spark.lineTo(cx - size, cy);
        spark.lineTo(cx - size * 0.24f, cy - size * 0.24f);
        spark.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(spark, paint);
    }
}
