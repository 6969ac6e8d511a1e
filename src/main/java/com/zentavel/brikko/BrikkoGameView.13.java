/*
 * Draws the block-puzzle game screen with Canvas and runs the studio account sign-in dialog. The
 * drawing helpers all share the paint, strokePaint and text paints, so each one sets the shader,
 * style, color and alpha it needs before drawing. Callers can then chain them in any order without
 * leftover state. Higher-level helpers such as drawBooster3D and drawStatBadge build on lower ones
 * like draw3DGameButton, drawStyledCard and drawOutlinedText. After sign-in, the dialog updates
 * the coin wallet, saves state, syncs cloud progress and reloads the leaderboard. The small nested
 * classes hold theme colors, floating score text, particles and leaderboard rows.
 */
package com.zentavel.brikko;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.SurfaceView;
import android.view.View;

/**
 * Implements Choreographer.FrameCallback, so it receives a doFrame callback for each display frame
 * it is registered for.
 */
public class BrikkoGameView extends SurfaceView implements Choreographer.FrameCallback {

    private final Paint paint;
    private final Paint strokePaint;
    private final Paint textPaint;
    // Stroke paint for the dark text outline (see drawOutlinedText).
    private final Paint textOutlinePaint;
    /**
     * Shared scratch rectangle that drawPieceShape refills for every cell; it is only valid until
     * the next helper call overwrites it.
     */
    private final RectF tmpRect;
    // Scratch path for drawing gem shapes without allocating per frame.
    private final Path gemPath;

    private final SoundEngine sound;
    /**
     * Preferences handed to the Google sign-in helper.
     */
    private final android.content.SharedPreferences prefs;
    /**
     * Local coin balance; on login it is merged with the cloud balance by keeping the larger
     * value.
     */
    private int walletAgs;
    /**
     * Leaderboard period that loadSpotlight reloads after a successful login.
     */
    private String lbPeriod;
    private final AgsApiClient api;

    /**
     * Builds a dark dialog offering two routes: Google sign-in, or an email one-time code that is
     * entered and then verified with the positive button.
     */
    private void openAuthDialog() {
        android.content.Context ctx = getContext();
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(ctx, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Anso Games Studio Sign-In");
        android.widget.LinearLayout ll = new android.widget.LinearLayout(ctx);
        ll.setOrientation(android.widget.LinearLayout.VERTICAL);
        ll.setPadding(44, 24, 44, 16);

        // One-element holder because the dialog only exists once b.show() returns at the end, and
        // the anonymous Runnable needs a final reference; the null check covers a tap before it is
        // assigned.
        final android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1];
        // Primary path: Google sign-in; closes this dialog before starting it.
        ll.addView(GoogleOAuthHelper.buildGoogleButton(ctx, new Runnable() {
            @Override public void run() {
                if (dialogRef[0] != null) dialogRef[0].dismiss();
                GoogleOAuthHelper.startSignIn(ctx, prefs);
            }
        }));
        android.widget.TextView orTxt = new android.widget.TextView(ctx);
        orTxt.setText("\n— OR SIGN IN WITH EMAIL OTP —");
        orTxt.setTextColor(android.graphics.Color.rgb(148, 163, 184));
        orTxt.setTextSize(12);
        orTxt.setGravity(android.view.Gravity.CENTER);
        ll.addView(orTxt);

        final android.widget.EditText etEmail = new android.widget.EditText(ctx);
        etEmail.setHint("Email address");
        etEmail.setTextColor(android.graphics.Color.WHITE);
        etEmail.setHintTextColor(android.graphics.Color.GRAY);
        etEmail.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ll.addView(etEmail);

        final android.widget.EditText etCode = new android.widget.EditText(ctx);
        etCode.setHint("6-digit verification code");
        etCode.setTextColor(android.graphics.Color.WHITE);
        etCode.setHintTextColor(android.graphics.Color.GRAY);
        etCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        ll.addView(etCode);

        android.widget.Button btnRegOrOtp = new android.widget.Button(ctx);
        btnRegOrOtp.setText("Send Email Verification Code");
        btnRegOrOtp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The email is trimmed and lowercased with Locale.US so case rules don't depend on
                // the device locale; the only validity check is the presence of '@'.
                String em = etEmail.getText().toString().trim().toLowerCase(java.util.Locale.US);
                if (!em.contains("@")) { android.widget.Toast.makeText(ctx, "Enter valid email", android.widget.Toast.LENGTH_SHORT).show(); return; }
                api.requestLoginOtp(em, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(org.json.JSONObject resp) { android.widget.Toast.makeText(ctx, "6-digit OTP code sent!", android.widget.Toast.LENGTH_LONG).show(); }
                    @Override public void onError(String error) {
                        api.requestRegister(em, em.split("@")[0], new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(org.json.JSONObject body) { android.widget.Toast.makeText(ctx, "Account created & OTP sent!", android.widget.Toast.LENGTH_LONG).show(); }
                            @Override public void onError(String err) { android.widget.Toast.makeText(ctx, err, android.widget.Toast.LENGTH_LONG).show(); }
                        });
                    }
                });
            }
        });
        ll.addView(btnRegOrOtp);

        b.setView(ll);
        // AlertDialog closes itself when this button is tapped, so the result is reported only by
        // Toast from the verify callback.
        b.setPositiveButton("Verify & Connect", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface dialog, int which) {
                // This email is only trimmed, unlike the lowercased one used when sending the
                // code.
                String em = etEmail.getText().toString().trim();
                String c = etCode.getText().toString().trim();
                api.verifyOtpAndConnect(em, c, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(org.json.JSONObject resp) {
                        // Keeps whichever balance is higher, so login never lowers local coins.
                        // For example, local 120 and cloud 80 gives 120, while local 50 and cloud
                        // 200 gives 200.
                        walletAgs = Math.max(walletAgs, api.getCloudCoins());
                        // Saves before the cloud sync starts, so the merged balance is already
                        // persisted.
                        saveState();
                        // After login, pull cloud progress and refresh the leaderboard.
                        syncCloudProgress(true, false);
                        loadSpotlight(lbPeriod, true, false);
                        sound.playVictory();
                        android.widget.Toast.makeText(ctx, "Connected @" + api.getUsername(), android.widget.Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String error) { android.widget.Toast.makeText(ctx, error, android.widget.Toast.LENGTH_LONG).show(); }
                });
            }
        });
        b.setNegativeButton("Cancel", null);
        dialogRef[0] = b.show();
    }

    /**
     * Draws a crown centred at (cx, cy). Its box is 1.15×size wide by 0.85×size tall, with a
     * seven-point outline giving three peaks, a rounded band across the base, pearls on the peaks
     * and three jewels on the band.
     */
    private void drawKingCrown(Canvas canvas, float cx, float cy, float size) {
        // Clears any shader left by an earlier helper so the fill color and the gradient below
        // start from a known state.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        float width = size * 1.15f;
        float height = size * 0.85f;

        Path crown = new Path();
        crown.moveTo(cx - width * 0.78f, cy + height * 0.52f);
        crown.lineTo(cx - width * 0.96f, cy - height * 0.48f);
        crown.lineTo(cx - width * 0.36f, cy + height * 0.04f);
        crown.lineTo(cx, cy - height * 0.82f);
        crown.lineTo(cx + width * 0.36f, cy + height * 0.04f);
        crown.lineTo(cx + width * 0.96f, cy - height * 0.48f);
        crown.lineTo(cx + width * 0.78f, cy + height * 0.52f);
        crown.close();

        paint.setColor(Color.WHITE);
        // The gradient runs from pale yellow above the top peak to amber near the base, and CLAMP
        // keeps the end colors past those points.
        Shader gradient = new LinearGradient(
                cx,
                cy - height,
                cx,
                cy + height * 0.60f,
                Color.rgb(254, 240, 138),
                Color.rgb(217, 119, 6),
                Shader.TileMode.CLAMP
        );
        paint.setShader(gradient);
        canvas.drawPath(crown, paint);
        paint.setShader(null);

        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline scales with size but never drops below 2 px; size 20 gives 1.8, which is
        // raised to 2.
        strokePaint.setStrokeWidth(Math.max(2.0f, size * 0.09f));
        strokePaint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(crown, strokePaint);

        RectF band = new RectF(
                cx - width * 0.78f,
                cy + height * 0.34f,
                cx + width * 0.78f,
                cy + height * 0.66f
        );
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, paint);
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, strokePaint);

        paint.setColor(Color.rgb(254, 249, 195));
        // Pearls sit slightly above the three peak tips, the centre one larger, so they cap each
        // point.
        canvas.drawCircle(cx - width * 0.96f, cy - height * 0.52f, size * 0.14f, paint);
        canvas.drawCircle(cx, cy - height * 0.86f, size * 0.17f, paint);
        canvas.drawCircle(cx + width * 0.96f, cy - height * 0.52f, size * 0.14f, paint);

        paint.setColor(Color.rgb(244, 63, 94));
        canvas.drawCircle(cx, cy + height * 0.14f, size * 0.16f, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - width * 0.42f, cy + height * 0.22f, size * 0.11f, paint);
        paint.setColor(Color.rgb(52, 211, 153));
        canvas.drawCircle(cx + width * 0.42f, cy + height * 0.22f, size * 0.11f, paint);
    }

    /**
     * Draws one block as a dark base, a colored core and a translucent gloss strip. special 1 adds
     * a diamond gem and special 2 adds a pale frosted overlay with an outline.
     */
    private void drawBeveledBlock(Canvas canvas, RectF r, int color, int special, float radius) {
        // Darker shade at 60% per channel. For example, rgb(100,200,50) gives (60,120,30).
        int dark = Color.rgb(
                (int) (Color.red(color) * 0.60f),
                (int) (Color.green(color) * 0.60f),
                (int) (Color.blue(color) * 0.60f)
        );
        // Lighter shade as channel×1.28+32, clamped at 255. For rgb(100,200,50) that is
        // (160,288→255,96).
        int light = Color.rgb(
                Math.min(255, (int) (Color.red(color) * 1.28f + 32)),
                Math.min(255, (int) (Color.green(color) * 1.28f + 32)),
                Math.min(255, (int) (Color.blue(color) * 1.28f + 32))
        );

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark);
        canvas.drawRoundRect(r, radius, radius, paint);

        // The inset is 9% of the width. The core is inset more at the bottom (1.35×) than at the
        // top (0.45×), leaving a thicker dark strip below as a shadow. For a 100 px block: left
        // +5.4, top +4.05, right −5.4, bottom −12.15.
        float inset = r.width() * 0.09f;
        RectF core = new RectF(
                r.left + inset * 0.60f,
                r.top + inset * 0.45f,
                r.right - inset * 0.60f,
                r.bottom - inset * 1.35f
        );
        paint.setColor(color);
        canvas.drawRoundRect(core, radius * 0.80f, radius * 0.80f, paint);

        RectF gloss = new RectF(core.left + inset, core.top + inset * 0.50f, core.right - inset, core.top + core.height() * 0.34f);
        // The gloss strip uses the light shade at alpha 125 and covers roughly the top third of
        // the core.
        paint.setColor(Color.argb(125, Color.red(light), Color.green(light), Color.blue(light)));
        canvas.drawRoundRect(gloss, radius * 0.60f, radius * 0.60f, paint);

        if (special == 1) {
            float cx = r.centerX();
            float cy = r.centerY();
            float s = r.width() * 0.28f;
            // Reuse one scratch Path instead of allocating a new one per draw.
            gemPath.reset();
            gemPath.moveTo(cx, cy - s);
            gemPath.lineTo(cx + s * 0.85f, cy);
            gemPath.lineTo(cx, cy + s);
            gemPath.lineTo(cx - s * 0.85f, cy);
            gemPath.close();
            paint.setColor(Color.rgb(224, 242, 254));
            canvas.drawPath(gemPath, paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(r.width() * 0.05f);
            strokePaint.setColor(Color.rgb(56, 189, 248));
            canvas.drawPath(gemPath, strokePaint);
        } else if (special == 2) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(115, 224, 242, 254));
            canvas.drawRoundRect(r, radius, radius, paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(r.width() * 0.07f);
            strokePaint.setColor(Color.rgb(186, 230, 253));
            canvas.drawRoundRect(r, radius, radius, strokePaint);
        }
        // Restores full alpha after fills with partial alpha, so the next helper that only sets
        // alpha is not left translucent.
        paint.setAlpha(255);
    }

    /**
     * Each cell is {row, column}: the column offsets x and the row offsets y by cell. The 7% gap
     * on every side separates neighbours; with cell 40 each block is 34.4 px square.
     */
    private void drawPieceShape(Canvas canvas, BrikkoEngine.Piece piece, float x, float y, float cell, int color) {
        float gap = cell * 0.07f;
        for (int[] c : piece.cells) {
            float left = x + c[1] * cell;
            float top = y + c[0] * cell;
            tmpRect.set(left + gap, top + gap, left + cell - gap, top + cell - gap);
            drawBeveledBlock(canvas, tmpRect, color, 0, cell * 0.18f);
        }
    }

    /**
     * C is the layout scale factor. A selected booster uses its own colors with a thick white
     * outline. An unselected one uses fixed dark navy, with only a thin outline in selectedTop
     * hinting at its color.
     */
    private void drawBooster3D(Canvas canvas, RectF bounds, String line1, String line2, boolean selected,
                               int selectedTop, int selectedBottom, int selectedSide, float C) {
        if (selected) {
            draw3DGameButton(canvas, bounds, selectedTop, selectedBottom, selectedSide, 24f * C, C);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4.5f * C);
            strokePaint.setColor(Color.WHITE);
            canvas.drawRoundRect(bounds, 24f * C, 24f * C, strokePaint);
        } else {
            int top = Color.rgb(34, 46, 82);
            int bottom = Color.rgb(21, 30, 58);
            int side = Color.rgb(12, 18, 36);
            draw3DGameButton(canvas, bounds, top, bottom, side, 24f * C, C);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3.2f * C);
            strokePaint.setColor(selectedTop);
            canvas.drawRoundRect(bounds, 24f * C, 24f * C, strokePaint);
        }

        // The label sits at 44% of the height and the second line at 78%, in yellow and slightly
        // smaller.
        drawOutlinedText(canvas, line1, bounds.centerX(), bounds.top + bounds.height() * 0.44f, 37f * C, Color.WHITE, Paint.Align.CENTER);
        drawOutlinedText(canvas, line2, bounds.centerX(), bounds.top + bounds.height() * 0.78f, 31f * C, Color.rgb(253, 224, 71), Paint.Align.CENTER);
    }

    private void drawStatBadge(Canvas canvas, RectF bounds, String label, String value, int color, float C) {
        // compact scales sizes down for badges shorter than 108×C and never scales them up. A
        // height of 81×C gives 0.75, which shrinks the radius, text offsets and text sizes by the
        // same ratio.
        float compact = Math.min(1f, bounds.height() / (108f * C));
        // The card outline is the badge color at alpha 120, so it reads softer than the value
        // text.
        drawStyledCard(canvas, bounds, Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)), 22f * C * compact, C);
        drawText(canvas, label, bounds.centerX(), bounds.top + 36f * C * compact, 23f * C * compact, Color.rgb(176, 192, 218), Paint.Align.CENTER);
        drawOutlinedText(canvas, value, bounds.centerX(), bounds.bottom - 20f * C * compact, 36f * C * compact, color, Paint.Align.CENTER);
    }

    /**
     * 3-D game button: a vertical gradient face over a darker slab, a glossy
     * highlight strip near the top and a light outline around the face.
     */
    private void draw3DGameButton(Canvas canvas, RectF bounds, int topColor, int bottomColor,
                                  int sideColor, float radius, float C) {
        // depth sets how far the slab shows below the face. With C=1 the slab extends 4.5 px past
        // bounds.bottom and the face ends 4.05 px above it, leaving about 8.5 px of slab visible.
        float depth = 9f * C;

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);

        // Darker slab shifted down, visible below the face.
        paint.setColor(sideColor);
        paint.setAlpha(255);
        canvas.drawRoundRect(new RectF(bounds.left, bounds.top + 0.5f * depth, bounds.right, bounds.bottom + 0.5f * depth),
                radius, radius, paint);

        // Front face with a vertical gradient, raised above the slab.
        RectF face = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - depth * 0.45f);
        // The color is set to opaque white because the paint's alpha still multiplies the shader.
        // A translucent leftover color would fade the gradient.
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        Shader faceShader = new LinearGradient(face.left, face.top, face.left, face.bottom, topColor, bottomColor, Shader.TileMode.CLAMP);
        paint.setShader(faceShader);
        canvas.drawRoundRect(face, radius, radius, paint);
        paint.setShader(null);

        // Glossy highlight strip across the upper part of the face.
        float inset = 16f * C;
        // The gloss is inset 16×C from each side and spans from 7×C below the top to a quarter of
        // the face height.
        RectF gloss = new RectF(face.left + inset, face.top + 7f * C, face.right - inset, face.top + face.height() * 0.25f);
        paint.setColor(Color.argb(52, 255, 255, 255));
        canvas.drawRoundRect(gloss, radius * 0.6f, radius * 0.6f, paint);

        paint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.8f * C);
        strokePaint.setColor(Color.argb(110, 255, 255, 255));
        canvas.drawRoundRect(face, radius, radius, strokePaint);
    }

    /** Smaller glossy pill used for secondary buttons. */
    private void drawGlossyPill(Canvas canvas, RectF bounds, int topColor, int bottomColor, float radius) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        Shader shader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, topColor, bottomColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setShader(null);
        paint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Outline of half-transparent white (alpha 130) to give a rim highlight.
        strokePaint.setStrokeWidth(2.6f);
        strokePaint.setColor(Color.argb(130, 255, 255, 255));
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }

    private void drawStyledCard(Canvas canvas, RectF bounds, int accent, float radius, float C) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 23, 46));
        // setAlpha must follow setColor, since setColor replaces the alpha. Alpha 242 leaves the
        // card about 95% opaque.
        paint.setAlpha(242);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.4f * C);
        strokePaint.setColor(accent);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }

    /**
     * The corner radius is 35% of the height, capped at 28. A height of 60 gives 21; 100 gives 28.
     * A strokeWidth of zero or less skips the outline.
     */
    private void drawPill(Canvas canvas, RectF bounds, int fillColor, int strokeColor, float strokeWidth) {
        float radius = Math.min(28f, bounds.height() * 0.35f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // Resets alpha after the fill, since fillColor may carry its own alpha.
        paint.setAlpha(255);
        if (strokeWidth > 0f) {
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            canvas.drawRoundRect(bounds, radius, radius, strokePaint);
        }
    }

    /**
     * Draw text with a thin dark outline so it stays readable over bright
     * backgrounds.
     */
    private void drawOutlinedText(Canvas canvas, String value, float x, float y, float textSizePx, int textColor, Paint.Align align) {
        // The outline is drawn first and the fill on top, so the fill covers the inner half of the
        // stroke. Swapping the order would draw the dark stroke over the letters.
        textOutlinePaint.setTextSize(textSizePx);
        textOutlinePaint.setTextAlign(align);
        // The outline width is 12% of the text size with a 3.2 px floor. Size 36 gives 4.32, and
        // size 20 gives the 3.2 floor.
        textOutlinePaint.setStrokeWidth(Math.max(3.2f, textSizePx * 0.12f));
        textOutlinePaint.setColor(Color.argb(195, 8, 12, 24));
        canvas.drawText(value, x, y, textOutlinePaint);
        textPaint.setTextSize(textSizePx);
        textPaint.setTextAlign(align);
        textPaint.setColor(textColor);
        canvas.drawText(value, x, y, textPaint);
    }

    /**
     * Plain text without an outline, for labels on dark backgrounds.
     */
    private void drawText(Canvas canvas, String value, float x, float y, float textSizePx, int textColor, Paint.Align align) {
        textPaint.setTextSize(textSizePx);
        textPaint.setTextAlign(align);
        textPaint.setColor(textColor);
        canvas.drawText(value, x, y, textPaint);
    }

    /**
     * null becomes "Player". Longer values keep max−1 characters plus an ellipsis, so the result
     * is exactly max characters: "abcdefghijkl" with max 10 gives "abcdefghi…". max must be at
     * least 1 for substring to succeed.
     */
    private static String truncate(String value, int max) {
        if (value == null) return "Player";
        return value.length() > max ? value.substring(0, max - 1) + "…" : value;
    }

    /**
     * Immutable set of colors and metadata for one theme, with cost as its price. The blocks array
     * is stored as passed, not copied.
     */
    private static class ThemePalette {
        final String name;
        final String subtitle;
        final int cost;
        final int bgTop;
        final int bgBot;
        final int boardBg;
        final int cellEmpty;
        final int cellStroke;
        final int accent;
        final int[] blocks;

        ThemePalette(String name, String subtitle, int cost, int bgTop, int bgBot, int boardBg,
                     int cellEmpty, int cellStroke, int accent, int[] blocks) {
            this.name = name;
            this.subtitle = subtitle;
            this.cost = cost;
            this.bgTop = bgTop;
            this.bgBot = bgBot;
            this.boardBg = boardBg;
            this.cellEmpty = cellEmpty;
            this.cellStroke = cellStroke;
            this.accent = accent;
            this.blocks = blocks;
        }
    }

    /**
     * Mutable state for one floating text label: position, vertical speed, scale, and remaining
     * life measured against maxLife.
     */
    private static class FloatText {
        String text;
        float x;
        float y;
        float vy;
        float life;
        float maxLife;
        float scale;
        int color;
    }

    /**
     * Mutable state for one particle: position, velocity, size, color, and remaining life against
     * maxLife.
     */
    private static class Particle {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float maxLife;
        float size;
        int color;
    }

    /**
     * One leaderboard entry, with flags marking the signed-in user's row and bot entries.
     */
    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isCurrentUser;
        boolean isBot;
    }
}
