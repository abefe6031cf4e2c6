/*
 * Provides a home-screen app widget that shows one quote per calendar day, drawn as an image
 * instead of as plain text. The system calls onUpdate and onAppWidgetOptionsChanged, and both lead
 * into the companion's updateAppWidget. That method picks today's quote from the fixed list by day
 * of year, chooses a background from the per-widget theme in QuotesConfig, and hands the quote to
 * createMultilineTextBitmap. That renderer sizes the font by quote length, has createTextLines
 * wrap the words, then measures each line and paints the lines centered into a tightly cropped
 * transparent bitmap, which is set on an image view while the text view is hidden. Ratio
 * preferences are applied before drawing and handed to removeRatios in onDeleted.
 */
package com.evviro.i.widgets.pack.widgets.quotes

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Calendar
import java.util.TimeZone

/**
 * Daily quotes widget that displays a different quote from the collection each day.
 *
 * Renders the quote as a multiline text bitmap so the custom font can be used inside the widget.
 * Supports different visual themes configured through QuotesConfig preferences.
 */
class Quotes3 : AppWidgetProvider() {

    /**
     * Everything except the three lifecycle overrides sits on the companion object, so
     * updateAppWidget can be called as Quotes3.updateAppWidget without a provider instance, and
     * the quote list is built once per process. The order of the list matters: getQuoteForToday
     * maps day 1 of the year to the first entry, day 2 to the second, and so on. Inserting or
     * removing an entry therefore changes which quote every later day shows.
     */
    companion object {
        /**
         * Collection of daily quotes that are rotated based on the day of the year.
         */
        private val quotes = listOf(
            "A joyful heart finds its own path to success.",
            "Your next big breakthrough is just around the corner.",
            "The most valuable lessons are learned in the quiet moments.",
            "A fresh start is a choice you can make today.",
            "The future belongs to those who believe in their dreams.",
            "Your kindness is a powerful force for good.",
            "A bold step today leads to a great journey tomorrow.",
            "The best chapters of your story are yet to be written.",
            "A peaceful mind is a powerful ally.",
            "Your resilience will turn challenges into triumphs.",
            "Good things are on their way—be ready to receive them.",
            "Your unique voice will be heard when you are ready to speak.",
            "Embrace the unknown; it holds your next great adventure.",
            "The world is waiting for your creativity to shine.",
            "A small kindness today will create a ripple of joy.",
            "The journey to success is built on small, consistent steps.",
            "Your spirit is a magnet for good fortune.",
            "Happiness is not a destination, but a way of life.",
            "A breakthrough is coming after your next effort.",
            "The wisdom you seek is already within you.",
            "Your ability to adapt is your greatest strength.",
            "An unexpected friend will soon enter your life.",
            "Your past does not define your future.",
            "A door you thought was locked will soon open.",
            "Good energy follows a grateful spirit.",
            "Today's challenges are tomorrow's strengths.",
            "A new passion will be discovered soon.",
            "The universe will conspire to bring you what you need.",
            "A peaceful heart makes the best decisions.",
            "Your light will attract the right people.",
            "The best is yet to be revealed.",
            "An old dream will be revived with new purpose.",
            "Your positive attitude is your secret weapon.",
            "The universe has a surprise waiting just for you.",
            "The seeds of success are sown in hard work.",
            "Your patience will unlock a new level of joy.",
            "A great idea will strike you when you least expect it.",
            "Your compassion will create a lasting impact.",
            "The most rewarding journeys begin with a single step.",
            "You are on the verge of a beautiful discovery.",
            "A simple thank you can change someone's day.",
            "A sudden change of plans will lead to a new opportunity.",
            "Your dedication will lead to recognition.",
            "The path ahead is full of possibility.",
            "A new hobby will bring you unexpected happiness.",
            "Your genuine self is your most powerful asset.",
            "A helpful hand is closer than you think.",
            "The solution to your problem is a matter of perspective.",
            "Your next success will be sweeter than you imagine.",
            "Your positive thoughts are creating your reality.",
            "A happy surprise will brighten your day.",
            "The answer you need will come in a quiet moment.",
            "You are building the future you want, one step at a time.",
            "A peaceful heart is the best compass.",
            "Your intuition is your greatest guide.",
            "An unexpected gift will bring you delight.",
            "The path to your goals is clearer than you think.",
            "Your creativity is your super power.",
            "Joy is a choice you can make right now.",
            "The world is ready for you to share your story.",
            "Your journey is uniquely yours—trust it.",
            "A new beginning is waiting for you with open arms.",
            "Good luck is on its way, disguised as a new chance.",
            "Your ability to learn and grow will take you far.",
            "The best friendships are built on mutual respect.",
            "Your courage will open a new door.",
            "Your efforts are noticed, even when they feel small.",
            "An unexpected phone call will bring good news.",
            "You are stronger than you know.",
            "Today is the perfect day to start something new.",
            "A moment of clarity will bring you peace.",
            "Your kindness is a light that guides others.",
            "The universe has a plan just for you.",
            "A challenge will soon become a victory.",
            "The seeds you've planted are about to sprout.",
            "Your laughter is the best medicine.",
            "The wisdom you've gained will serve you well.",
            "An old acquaintance will bring a new opportunity.",
            "Your generosity will be returned to you in abundance.",
            "A new friendship will enrich your life.",
            "The best rewards come after the greatest effort.",
            "Your future is filled with sweet possibilities.",
            "A helpful hand will come from an unexpected place.",
            "Your determination is the key to your success.",
            "The time to act is now.",
            "A happy memory will bring a smile to your face.",
            "A good book will unlock a new perspective.",
            "Your open mind will lead to great discoveries.",
            "A joyful surprise will come from an old friend.",
            "The most powerful changes start with small actions.",
            "Your presence is a gift to those around you.",
            "Good fortune is on the way, carried by a gentle breeze.",
            "A new beginning is just a thought away.",
            "Your happiness is contagious—share it.",
            "A lucky break will happen when you are prepared.",
            "Your heart knows the answer—listen closely.",
            "A simple smile can change the world.",
            "The universe will bless your new endeavors.",
            "A positive shift is coming your way.",
            "Your hard work is about to pay off.",
            "A new door of opportunity is about to open.",
            "Your joy is your power.",
            "The universe will conspire to bring you a happy surprise.",
            "A simple act of kindness will return to you tenfold.",
            "Your resilience will lead to your next great success.",
            "The path to a happy life is paved with gratitude.",
            "Your kindness will bring unexpected blessings.",
            "An opportunity will present itself—say yes.",
            "Happiness is found in little moments.",
            "Your persistence will pay off soon.",
            "Every sunrise is a chance for new beginnings.",
            "A helping hand will reach out when you need it.",
            "A small risk will bring a big reward.",
            "Your dreams are seeds waiting to grow.",
            "Good fortune is written in your stars.",
            "The best investment is in yourself.",
            "Your smile will change someone's day.",
            "A joyful surprise is on its way.",
            "A new chapter is about to unfold.",
            "Your hard work will soon amaze even you.",
            "The winds of change are blowing in your favor.",
            "Something wonderful is about to happen.",
            "Your journey will lead you to unexpected joy.",
            "Good news will soon reach your ears.",
            "Adventure awaits just beyond your comfort zone.",
            "Your talents will soon be recognized.",
            "Small steps lead to big victories.",
            "A new friendship will brighten your days.",
            "Your creativity will open new doors.",
            "A positive mind attracts positive outcomes.",
            "The universe favors the bold.",
            "You will soon stumble upon hidden luck.",
            "Your kindness will be remembered.",
            "A fresh start brings fresh energy.",
            "You hold the pen to your own story.",
            "A simple hello may change everything.",
            "The door of opportunity will swing open soon.",
            "Your laughter will heal hearts.",
            "A challenge will reveal your strength.",
            "Your curiosity leads to great discoveries.",
            "Good fortune is on your side.",
            "The right path may feel scary, but it's worth it.",
            "The stars are aligned in your favor.",
            "A cheerful heart brings endless blessings.",
            "Something lost will be found.",
            "A peaceful mind creates a happy life.",
            "The answer you seek is closer than you think.",
            "Your future is brighter than you think.",
            "An old passion will be reignited.",
            "A new beginning is right around the corner.",
            "Your generosity will be rewarded with abundance.",
            "The world is ready for your unique perspective.",
            "A peaceful soul is a powerful soul.",
            "Your determination will bring about a miracle.",
            "The best days are still ahead.",
            "A great idea will strike you at the perfect time.",
            "Your confidence is your greatest asset.",
            "A lucky break is just around the corner.",
            "The best dreams are the ones you work for.",
            "A new path will lead you to great joy.",
            "Your ability to adapt will lead to success.",
            "A good deed will return to you tenfold.",
            "A new friendship will bring unexpected joy.",
            "Your patience is your secret weapon.",
            "The journey ahead is filled with purpose.",
            "Your future is filled with possibility.",
            "A small victory today leads to a big win tomorrow.",
            "Your strength is an inspiration to others.",
            "The best is yet to be.",
            "Your kindness will open new doors.",
            "A positive outlook is your best defense.",
            "The universe is conspiring to bring you happiness.",
            "A happy surprise is on its way.",
            "Your dreams are about to come true.",
            "A helpful hand will reach out when you need it most.",
            "Your hard work is about to be rewarded.",
            "A new skill will bring you great satisfaction.",
            "The world is a better place because you are in it.",
            "A new opportunity will come from a place you least expect.",
            "Your smile is your best accessory.",
            "The answer you seek is within.",
            "Your generosity will be a source of your happiness.",
            "A great adventure is just a step away.",
            "Your ability to forgive will set you free.",
            "A peaceful mind is a happy mind.",
            "A positive change is coming your way.",
            "Your determination will lead you to success.",
            "The best things in life are found in unexpected places.",
            "Your passion will lead you to your purpose.",
            "A new friendship will bring you great joy.",
            "Your courage will inspire others.",
            "The universe has a beautiful plan for you.",
            "A new friendship will be a source of great joy.",
            "Your kindness will be a light that guides others.",
            "Your determination will lead to a breakthrough.",
            "The path to success is paved with hard work.",
            "A small act of kindness will bring a big reward.",
            "A new opportunity will bring you great happiness.",
            "Your patience is your greatest strength.",
            "The best is yet to come.",
            "A cheerful heart is a magnet for good fortune.",
            "Your positive attitude will attract good things.",
            "A new adventure awaits.",
            "Your perseverance will lead to a sweet reward.",
            "A peaceful mind is a powerful mind.",
            "The best things in life are found in the simplest moments.",
            "Your kindness will create a ripple of joy.",
            "A new chapter is about to begin.",
            "Your creativity will be a source of your success.",
            "Your passion will lead you to great things.",
            "Your determination will lead you to victory.",
            "The best things in life are the ones you work for.",
            "A positive mind will attract a positive outcome.",
            "Your kindness will be a source of your happiness.",
            "The universe is conspiring to bring you good fortune.",
            "A new opportunity will present itself.",
            "Believe you can and you're halfway there.",
            "Every day is a second chance.",
            "Your potential is endless.",
            "Choose joy, and joy will choose you.",
            "The future is bright, and so are you.",
            "A single step can start a great journey.",
            "Your energy introduces you before you even speak.",
            "Let your dreams be bigger than your fears.",
            "The sun always shines after the rain.",
            "Your story is still being written.",
            "Be the reason someone smiles today.",
            "Obstacles are stepping stones to success.",
            "Your imagination is your only limit.",
            "A grateful heart is a magnet for miracles.",
            "Success is a journey, not a destination.",
            "Be kind, for everyone you meet is fighting a hard battle.",
            "The best view comes after the hardest climb.",
            "Let your faith be bigger than your fear.",
            "You are capable of amazing things.",
            "A positive mindset brings positive things.",
            "Your vibe attracts your tribe.",
            "Keep your face always toward the sunshine.",
            "The secret of getting ahead is getting started.",
            "What is coming is better than what is gone.",
            "Be a voice, not an echo.",
            "Do it with passion or not at all.",
            "Great things never come from comfort zones.",
            "Dream big, work hard, stay focused.",
            "You are the artist of your own life.",
            "Happiness looks gorgeous on you.",
            "Don't count the days, make the days count.",
            "The universe is on your side.",
            "Your spirit is unbreakable.",
            "Trust the timing of your life.",
            "An open heart is an open mind.",
            "Every moment is a fresh beginning.",
            "Focus on the good and the good gets better.",
            "You are made of star stuff.",
            "Let curiosity be your compass.",
            "A kind word can change someone's entire day.",
            "Embrace the glorious mess that you are.",
            "Your efforts will soon bear fruit.",
            "A new perspective will change everything.",
            "Celebrate every tiny victory.",
            "The power to create your future is within you.",
            "Find the magic in the mundane.",
            "Your heart is full of untapped potential.",
            "A hidden talent will soon emerge.",
            "Look for the silver lining in every cloud.",
            "Your journey is unfolding perfectly.",
            "An unexpected compliment is coming your way.",
            "Let go of what no longer serves you.",
            "The world needs your unique light.",
            "A peaceful day is ahead of you.",
            "Your intuition will not fail you.",
            "An old friend is thinking of you.",
            "The simplest things bring the greatest joy.",
            "Your confidence will inspire others.",
            "A surge of creative energy is coming.",
            "Good things are attracted to a positive soul.",
            "You are exactly where you need to be.",
            "A small change will make a big difference.",
            "Your positive energy is a beacon of hope.",
            "The best is truly yet to come.",
            "A forgotten memory will bring you joy.",
            "You will overcome any obstacle.",
            "Your wisdom is a gift to the world.",
            "An opportunity for adventure will arise.",
            "Your inner strength is your superpower.",
            "The universe rewards a brave heart.",
            "A new friendship will spark new ideas.",
            "Your dreams are valid and attainable.",
            "A moment of pure happiness is near.",
            "Your capacity for love is limitless.",
            "A problem will solve itself unexpectedly.",
            "Let your actions speak louder than words.",
            "You are more powerful than you realize.",
            "A new source of inspiration will be found.",
            "Your generosity creates endless ripples.",
            "Good news from afar will soon arrive.",
            "The path forward is paved with golden opportunities.",
            "Your unique gifts will be celebrated.",
            "A period of peace and prosperity is beginning.",
            "Your optimism is a shield against negativity.",
            "A newfound sense of purpose will emerge.",
            "The universe supports your goals.",
            "A moment of serendipity awaits you.",
            "Your soul is dancing with joy.",
            "A long-awaited answer will finally come.",
            "You are a beacon of light and hope.",
            "Your hard work will culminate in success.",
            "A harmonious balance will be achieved.",
            "Your life is a masterpiece in the making.",
            "An influx of good luck is headed your way.",
            "Your spirit shines brightly.",
            "A new level of understanding will be reached.",
            "Your heart's desire is within your grasp.",
            "A chain of positive events will begin.",
            "You are destined for greatness.",
            "Your journey is blessed with good fortune.",
            "A beautiful surprise is unfolding now.",
            "Your positive vibrations are lifting others.",
            "A dream you once had will reappear.",
            "The energy around you is shifting for the better.",
            "Your potential is blossoming.",
            "An unexpected act of kindness will warm your heart.",
            "You are the architect of your destiny.",
            "A wave of calm and clarity is coming.",
            "Your efforts are creating a beautiful future.",
            "A door to a new realm of possibilities will open.",
            "Your soul's purpose is becoming clearer.",
            "A sparkling opportunity will present itself.",
            "You are radiating love and positivity.",
            "An old wish is about to be granted.",
            "Your life is a garden; tend to it with care.",
            "A newfound confidence will propel you forward.",
            "The universe is sending you a sign.",
            "A moment of profound insight is near.",
            "Your ability to love will heal all wounds.",
            "A symphony of good fortune is playing for you.",
            "Your spirit is as vast as the ocean.",
            "A lucky encounter will change your day.",
            "You are a treasure to those who know you.",
            "A new path to happiness will reveal itself.",
            "Your laughter is music to the universe.",
            "A period of growth and renewal has begun.",
            "Your presence brings peace to others.",
            "A hidden blessing will soon be revealed.",
            "You are attracting miracles into your life.",
            "A new dawn brings new strength.",
            "Your heart is a compass pointing to true north.",
            "A helpful stranger will appear in your life.",
            "You are perfectly imperfect, and that is beautiful.",
            "Your creative juices are flowing.",
            "The best memories are yet to be made.",
            "You are a magnet for success and happiness.",
            "A small step of faith will be rewarded.",
            "Your authenticity is your greatest power.",
            "A long-held question will be answered.",
            "You are surrounded by love and support.",
            "Your future self will thank you.",
            "A window of opportunity is opening wide.",
            "Your inner peace is your ultimate treasure.",
            "A joyful reunion is on the horizon.",
            "A newfound appreciation for life will emerge.",
            "Your dreams are the blueprints for your future.",
            "A sudden burst of inspiration will guide you.",
            "The universe is whispering your name."
        )

        /**
         * Creates a bitmap with multiple lines of text for widget display.
         * Text size is adjusted based on content length, and the text is wrapped to fit the available width.
         *
         * @param context Application context
         * @param text Text to render in the bitmap
         * @param baseTextSize Base size for text
         * @param textColor Text color (in ARGB format)
         * @param maxWidthPixels Maximum available width in pixels
         * @return A bitmap with the rendered text, or a 1x1 bitmap on failure
         */
        private fun createMultilineTextBitmap(
            context: Context,
            text: String,
            baseTextSize: Float,
            textColor: Int,
            maxWidthPixels: Int
        ): Bitmap {
            // The whole rendering path runs inside this try, so an exception from font loading,
            // measuring or bitmap allocation never reaches updateAppWidget. The catch at the
            // bottom logs it and returns a transparent 1x1 bitmap, so the widget update still goes
            // through with an effectively empty image.
            try {
                // Load bold font, falling back to the default bold typeface
                val boldTypeface = try {
                    // createFromAsset throws when the asset cannot be found or read, which drops
                    // into the fallback branch. On success every line is drawn in this font.
                    Typeface.createFromAsset(context.assets, "font/mainb.otf")
                } catch (e: Exception) {
                    // If the bundled font fails, the platform's default bold typeface is used so
                    // the quote is still drawn in bold. Only if that lookup also throws does the
                    // method stop early with a 1x1 bitmap.
                    try {
                        Typeface.DEFAULT_BOLD
                    } catch (e2: Exception) {
                        Log.e("Quotes1Widget", "Error creating text bitmap for '$text'", e2)
                        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    }
                }

                // Dynamic text size based on text length
                val textSize = when {
                    // The branches are tested top to bottom and the first match wins, so the
                    // long-text thresholds must stay above the shorter ones. With a base of 100, a
                    // 130-character quote gets 80, a 100-character one 85, a 75-character one 90,
                    // and a 25-character one 110. Anything from 30 to 60 characters inclusive
                    // keeps 100, because exactly 60 fails the greater-than test and exactly 30
                    // fails the less-than test.
                    text.length > 120 -> baseTextSize * 0.80f // Very long text, more reduction
                    text.length > 90 -> baseTextSize * 0.85f // Long text
                    text.length > 60 -> baseTextSize * 0.90f // Medium text
                    text.length < 30 -> baseTextSize * 1.10f // Short text, slightly larger
                    else -> baseTextSize
                }

                // Configure paint optimized for widgets
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The typeface and the length-adjusted size are set on this paint before
                    // wrapping, because createTextLines measures with the same paint. Changing
                    // size or font after wrapping would make the line breaks disagree with what is
                    // drawn.
                    typeface = boldTypeface
                    this.textSize = textSize
                    color = textColor
                    isSubpixelText = true
                    isFilterBitmap = true
                    // With left alignment, drawText treats x as the start of the text, which is
                    // what the centering formula below relies on.
                    textAlign = Paint.Align.LEFT
                }

                // Width available for text, leaving a small margin
                val safeMaxWidth = (maxWidthPixels * 0.95).toInt()
                // Lines come back in reading order and each is drawn with a single drawText call,
                // so the wrap decided here is final.
                val lines = createTextLines(text, paint, safeMaxWidth)

                // Empty or all-space input yields no lines, because createTextLines never stores
                // an empty line. Such a quote returns the same 1x1 placeholder as a failure.
                if (lines.isEmpty()) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }

                // Measure each line
                val lineBounds = mutableListOf<Rect>()
                // maxWidth collects the widest ink width of any line and becomes the bitmap width.
                // The bitmap is therefore cropped to the drawn glyphs, not to the 950-pixel wrap
                // limit.
                var maxWidth = 0
                // After the loop, minTop holds the most negative top among the lines, which is the
                // highest any glyph rises above its baseline.
                var minTop = Int.MAX_VALUE

                for (line in lines) {
                    val bounds = Rect()
                    // getTextBounds reports the ink rectangle relative to a baseline at the
                    // origin. Its top is negative for glyphs above the baseline, and its left can
                    // sit a few pixels off zero because of side bearings. These per-line
                    // rectangles are reused for both sizing and drawing.
                    paint.getTextBounds(line, 0, line.length, bounds)
                    lineBounds.add(bounds)
                    maxWidth = maxOf(maxWidth, bounds.width())
                    minTop = minOf(minTop, bounds.top)
                }

                // Calculate line spacing and total height
                val fontMetrics = paint.fontMetrics
                // Ascent is negative, so this is the full distance from the font's top extent to
                // its bottom extent. It serves as the fixed step between successive line tops, and
                // the font's extra leading is not added.
                val lineHeight = fontMetrics.descent - fontMetrics.ascent

                var minY = Float.MAX_VALUE
                // maxY starts at 0 and minY at the largest float, so the first line always
                // replaces minY.
                var maxY = 0f

                // This pass works out where each line's ink would sit and keeps the highest top
                // and the lowest bottom. Traced through, line i's top comes out at i × lineHeight
                // − minTop, and its bottom is that plus the line's own ink height. So the first
                // line sets minY, and the content height reduces to the largest value of i ×
                // lineHeight plus that line's ink height.
                for (i in lineBounds.indices) {
                    val bounds = lineBounds[i]
                    val baseline = i * lineHeight - minTop - bounds.top
                    val textTop = baseline + bounds.top
                    val textBottom = baseline + bounds.bottom

                    minY = minOf(minY, textTop)
                    maxY = maxOf(maxY, textBottom)
                }

                // Example: take lineHeight 120 and two lines with bounds top −72, bottom 20 and
                // top −70, bottom 5. Then minTop is −72, minY is 72, maxY is max(164, 267) = 267,
                // and the content height is 195. The float difference is truncated toward zero by
                // toInt.
                val contentHeight = (maxY - minY).toInt()
                val contentWidth = maxWidth

                // Bitmap.createBitmap rejects a zero width or height, so both sides are clamped to
                // at least 1 pixel, for example when no line has any visible ink.
                val finalWidth = maxOf(1, contentWidth)
                val finalHeight = maxOf(1, contentHeight)

                // A newly created ARGB_8888 bitmap starts fully transparent, so only the glyphs
                // show over the widget's background drawable.
                val bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
                // The canvas draws straight into the bitmap, so after the loop the bitmap holds
                // the finished text.
                val canvas = Canvas(bitmap)

                // Draw text centered horizontally
                var currentY = -minY
                // Shifting by −minY, which equals minTop, cancels the offset used during
                // measuring. Line i's baseline becomes i × lineHeight − its own bounds.top, so its
                // ink top lands exactly at i × lineHeight. In the example above the baselines are
                // 72 and 190: the first line's ink spans 0 to 92 and the second's spans 120 to
                // 195, the bottom edge of the bitmap.
                for (i in lines.indices) {
                    val line = lines[i]
                    val bounds = lineBounds[i]
                    val baseline = i * lineHeight - minTop - bounds.top + currentY
                    val lineWidth = bounds.width()
                    // This centers the ink box, not the advance width, because subtracting
                    // bounds.left removes the side bearing. For a 900-pixel bitmap and a line
                    // whose ink is 600 pixels wide and starts 4 pixels right of its origin, x is
                    // 450 − 300 − 4 = 146, so the ink spans 150 to 750.
                    val x = (finalWidth / 2f) - (lineWidth / 2f) - bounds.left
                    canvas.drawText(line, x, baseline, paint)
                }

                // The bitmap is sized to the text, not to the widget. How it is fitted into the
                // widget is decided by the image view in quotes3_layout.
                return bitmap

            } catch (e: Exception) {
                Log.e("Quotes1Widget", "Error creating text bitmap for '$text'", e)
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Splits text into lines that fit within the available width.
         * Splits at word boundaries for better readability.
         */
        private fun createTextLines(text: String, paint: Paint, maxWidth: Int): List<String> {
            // Split text into words
            val words = text.split(" ")
            val lines = mutableListOf<String>()
            // An empty currentLine means no word has been placed on the line yet, and the check on
            // it below decides whether a space goes in before the next word.
            var currentLine = ""

            // Wrapping is greedy: words are added to the current line while the candidate line's
            // measured width stays within maxWidth, and the line is stored as soon as the next
            // word would overflow it. Because the text is split on single spaces, inner runs of
            // spaces produce empty words that keep the extra spaces inside a line. Leading spaces
            // are dropped, since an empty word on an empty line leaves it empty.
            for (word in words) {
                // Calculate test line width by adding the new word
                val testLine = if (currentLine.isEmpty()) {
                    word
                } else {
                    "$currentLine $word"
                }

                // measureText returns the advance width, which includes the spacing around glyphs.
                // It can therefore be slightly larger than the ink width later used to size the
                // bitmap.
                val testWidth = paint.measureText(testLine)

                // Example with maxWidth 950: if "The best view comes after" measures 900 and "The
                // best view comes after the" measures 1010, the first string is stored and "the"
                // starts the next line.
                if (testWidth <= maxWidth) {
                    // If the line still fits, continue adding words
                    currentLine = testLine
                } else {
                    // If you reach the width limit, save the current line and start a new one
                    if (currentLine.isNotEmpty()) {
                        // The word that did not fit opens the next line, so no word is ever
                        // dropped.
                        lines.add(currentLine)
                        // A word wider than maxWidth on its own stays alone on its line, because
                        // the next word will overflow and push it out. Such a word is never split,
                        // so the bitmap may come out wider than the wrap limit.
                        currentLine = word
                    } else {
                        // A single word that is too long becomes its own line
                        currentLine = testLine
                    }
                }
            }

            // Add the last line if it is not empty
            if (currentLine.isNotEmpty()) {
                // The final partial line is added only here, since the loop stores a line only
                // when a later word overflows it. Empty or all-space input therefore returns an
                // empty list.
                lines.add(currentLine)
            }

            return lines
        }

        /**
         * Selects a quote for the current day based on day of year.
         *
         * @return A motivational quote for today
         */
        private fun getQuoteForToday(): String {
            // The calendar uses the device's default time zone, so the day boundary is local
            // midnight. The day is read at the moment of the call, so a widget keeps showing the
            // previous day's quote until it is next redrawn.
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            // DAY_OF_YEAR runs from 1 to 365, or to 366 in leap years.
            val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            // Uses modulo to cycle through available quotes
            val quoteIndex = (dayOfYear - 1) % quotes.size
            // Subtracting 1 makes 1 January select index 0, and the modulo wraps day numbers
            // beyond the list length back to the start. The same day number maps to the same quote
            // every year, but after 28 February a leap year shifts the calendar dates by one
            // position.
            return quotes[quoteIndex]
        }

        /**
         * Configures and updates a single widget instance with the current day's quote.
         *
         * @param context Application context
         * @param appWidgetManager Widget manager
         * @param appWidgetId ID of the widget to update
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // The quote is recomputed on every call, so a resize or any other update also picks up
            // a change of day.
            val quote = getQuoteForToday()
            // A fresh RemoteViews is built each time and passed whole to updateAppWidget at the
            // end, so every property the widget needs must be set again here on each pass.
            val views = RemoteViews(context.packageName, R.layout.quotes3_layout)
            // The ratio helper receives this widget's id, the root view id and LANDSCAPE_2_1 as
            // its ratio argument. What it changes on the root is decided inside WidgetRatioUtils.
            WidgetRatioUtils.applyUserPreference(context,views,appWidgetManager,appWidgetId,R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1)

            val theme = QuotesConfig.getTheme(context, appWidgetId)

            // Theme 1 selects the generic widget background. Theme 2 and any other value returned
            // by QuotesConfig get the quotes background, so the else branch gives the same result
            // as the 2 branch.
            val background = when (theme) {
                1 -> R.drawable.widget_background
                2 -> R.drawable.widget_quotes1_background
                else -> R.drawable.widget_quotes1_background
            }
            // setInt makes the hosted view call setBackgroundResource with this resource id when
            // the update is applied, which is how the background drawable is switched through
            // RemoteViews.
            views.setInt(R.id.widget_background, "setBackgroundResource", background)

            // This size and the 1000-pixel width below are fixed pixel values, independent of the
            // widget's real dimensions. With them the drawn size ends up between 80 and 110 pixels
            // depending on quote length, and lines wrap at 950 pixels.
            val textSize = 100f

            val bitmap = createMultilineTextBitmap(
                context,
                quote,
                textSize,
                Color.WHITE,
                1000 // approximate width for maxWidthPixels
            )
            // setImageViewBitmap stores the bitmap inside the RemoteViews that is sent to the
            // host, so a larger rendering makes a larger update.
            views.setImageViewBitmap(R.id.iv_quote_text, bitmap)
            // Visibility is set explicitly on every update so that only the image version of the
            // quote shows, whatever visibilities the layout declares.
            views.setViewVisibility(R.id.tv_quote, View.GONE)
            views.setViewVisibility(R.id.iv_quote_text, View.VISIBLE)
            // Passing a full RemoteViews replaces the views previously shown for this id instead
            // of merging into them.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Called when the widget's options, such as its size, change. newOptions is not read, so the
     * redraw produces the same fixed-size bitmap and only reapplies the ratio preference, the
     * theme and today's quote.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // The deleted ids are passed to removeRatios after the base class handles the deletion, so
        // their WidgetRatioPreferences entries are handled in the same call.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Updates all widget instances when called by the system.
     *
     * @param context Application context
     * @param appWidgetManager Widget manager
     * @param appWidgetIds IDs of widgets to update
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // applyPendingToWidgets runs once for the whole batch before any instance is redrawn, so
        // each updateAppWidget call below runs after it.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Update each widget instance with today's quote
        for (appWidgetId in appWidgetIds) {
            // Each id is redrawn independently. A failure inside text rendering yields a blank
            // bitmap for that widget instead of stopping the loop.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
