/*
 * Shows one quote per day on a home-screen widget, picked by day of the year from a fixed
 * in-memory list. The quote is not set as view text; it is drawn into a bitmap with a bundled font
 * and a size based on its length, then placed in an image view. onUpdate calls updateAppWidget for
 * each widget id. That call picks the quote, chooses a background from the widget's stored theme
 * number, wraps and draws the text through createMultilineTextBitmap and createTextLines, and
 * pushes the finished RemoteViews. No mutable state is shared between calls, so widgets can be
 * updated in any order.
 */
package com.evviro.i.widgets.pack.widgets.quotes

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.widget.RemoteViews
import androidx.core.graphics.createBitmap
import com.evviro.i.widgets.pack.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max

/**
 * Stateless provider: everything it needs is looked up again on each update, so an update redraws
 * the widget from scratch.
 */
class Quotes2 : AppWidgetProvider() {
    /**
     * The system calls this for the widgets of this provider that need refreshing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each id is rendered independently with the same daily quote; an empty array does
        // nothing.
        for (id in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id)
        }
    }

    /**
     * Kept in the companion so updateAppWidget can be called with just a Context and
     * AppWidgetManager, without a provider instance.
     */
    companion object {
        /**
         * Renders text as centered, word-wrapped lines on a transparent bitmap at least maxWidth
         * wide and 60 pixels tall. It scales the font by text length, wraps at maxWidth minus 40
         * through createTextLines, measures each line's ink bounds, and stacks the lines with a
         * gap of 15% of the average line height.
         */
        private fun createMultilineTextBitmap(
            context: Context,
            text: String,
            originalTextSize: Float,
            textColor: Int,
            maxWidth: Int
        ): Bitmap {
            // Try to load custom font with fallback
            val typeface = try {
                // The font is reloaded from assets on every call; any exception, such as a missing
                // asset, falls back to the platform bold typeface.
                Typeface.createFromAsset(context.assets, "font/mainb.otf")
            } catch (e: Exception) {
                Typeface.DEFAULT_BOLD
            }

            // Dynamic text size based on content length
            val textSize = when {
                // Branches are checked top-down, so a 130-character quote matches the first one
                // only. With the 35f base, a 100-character quote gets 35 × 0.75 = 26.25, and a
                // 20-character one gets 38.5. Lengths from 30 to 60 keep the base size.
                text.length > 120 -> originalTextSize * 0.7f
                text.length > 90 -> originalTextSize * 0.75f
                text.length > 60 -> originalTextSize * 0.8f
                text.length < 30 -> originalTextSize * 1.1f
                else -> originalTextSize
            }

            // With CENTER alignment, the x passed to drawText is the horizontal middle of each
            // line, not its left edge.
            val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize
                color = textColor
                isSubpixelText = true
                isFilterBitmap = true
                textAlign = Paint.Align.CENTER
            }

            // Add padding to give more room for text
            val effectiveWidth = maxWidth - 40

            // With the 600 passed by updateAppWidget, lines are wrapped to 560 pixels. This leaves
            // slack on both sides of the bitmap.
            val lines = createTextLines(text, paintText, effectiveWidth)
            // bounds is filled in the same order as lines, so index i in the drawing loop refers
            // to the same line in both lists.
            val bounds = ArrayList<Rect>()
            var maxLineWidth = 0
            var totalHeight = 0

            for (line in lines) {
                val bound = Rect()
                // getTextBounds gives the tight ink box relative to the baseline. Its top is
                // negative and its height varies with ascenders and descenders, so lines with the
                // same font can differ in height.
                paintText.getTextBounds(line, 0, line.length, bound)
                bounds.add(bound)
                maxLineWidth = max(maxLineWidth, bound.width())
                totalHeight += bound.height()
            }

            // The isNotEmpty check avoids dividing by zero when there are no lines, for example
            // with empty text.
            val averageLineHeight = if (lines.isNotEmpty()) totalHeight / lines.size else 0
            // Example: three lines totalling 120 pixels average 40, so the gap is (40 ×
            // 0.15).toInt() = 6.
            val lineSpacing = (averageLineHeight * 0.15f).toInt()

            // Gaps only go between lines: three lines of 40 with a gap of 6 give 120 + 2 × 6 =
            // 132. With no lines, the gap is 0, so the product is 0.
            val adjustedTotalHeight = totalHeight + lineSpacing * (lines.size - 1)

            // The width is never below maxWidth. It only grows past it when one unbreakable word
            // is measured wider than maxWidth.
            val finalWidth = if (maxLineWidth < maxWidth) maxWidth else maxLineWidth
            // The 60-pixel floor keeps a one-line short quote from producing a thin strip that
            // would be scaled oddly in the image view.
            val finalHeight = if (adjustedTotalHeight < 60) 60 else adjustedTotalHeight

            // The core-ktx helper defaults to ARGB_8888, and a new bitmap starts fully
            // transparent, so the widget background shows through around the glyphs.
            val bitmap = createBitmap(finalWidth, finalHeight)
            val canvas = Canvas(bitmap)

            // Center the text vertically
            val startY = (finalHeight - adjustedTotalHeight) / 2f

            // Clamping to 0 keeps the first line from starting above the bitmap.
            var yPos = if (startY < 0) 0f else startY

            for (i in lines.indices) {
                val line = lines[i]
                val bound = bounds[i]
                // Subtracting bound.top, which is negative, moves the baseline down so the top of
                // this line's ink lands exactly at yPos. Example: yPos 0 and top −30 draw at
                // baseline 30.
                canvas.drawText(line, finalWidth / 2f, yPos - bound.top, paintText)
                // The next line starts below this line's ink height plus the shared gap, matching
                // how adjustedTotalHeight was summed.
                yPos += bound.height() + lineSpacing
            }

            return bitmap
        }

        /**
         * Greedy word wrap: words are added to the current line until the measured width would
         * exceed maxWidth, then a new line starts. A word wider than maxWidth is never split and
         * ends up on a line of its own.
         */
        private fun createTextLines(
            text: String,
            paintText: Paint,
            maxWidth: Int
        ): MutableList<String> {
            // Splitting on a single space means consecutive spaces produce empty words. Other
            // whitespace, such as newlines, stays inside a word.
            val words = text.split(" ").toTypedArray()
            val lines = mutableListOf<String>()
            var currentLine = ""

            for (word in words) {
                // The first word of a line is taken without a leading space, so measurements match
                // what is drawn.
                val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                val width = paintText.measureText(testLine)

                // Example with a 560 limit: if "… of their" measures 540 and "… of their dreams"
                // measures 610, the first is stored and "dreams" starts the next line.
                if (width > maxWidth) {
                    lines.add(currentLine)
                    currentLine = word
                } else {
                    currentLine = testLine
                }
            }

            // The last line is still being built when the loop ends, so it is flushed here. The
            // isNotEmpty check skips it when nothing was accumulated.
            if (currentLine.isNotEmpty()) {
                lines.add(currentLine)
            }
            return lines
        }

        /**
         * The list's size sets the cycle length used by getQuoteForToday. Its order decides which
         * quote goes with which day of the year.
         */
        private val quotes = listOf(
            "Doubt kills more dreams than failure ever will.",
            "The only way to do great work is to love what you do.",
            "Believe you can and you're halfway there.",
            "It always seems impossible until it's done.",
            "Don't watch the clock; do what it does. Keep going.",
            "The future belongs to those who believe in the beauty of their dreams.",
            "Success is not final, failure is not fatal: it is the courage to continue that counts.",
            "Life is what happens when you're busy making other plans.",
            "The best way to predict the future is to create it.",
            "You miss 100% of the shots you don't take.",
            "The only limit to our realization of tomorrow is our doubts of today.",
            "Strive not to be a success, but rather to be of value.",
            "The journey of a thousand miles begins with one step.",
            "Every moment is a fresh beginning.",
            "Nothing is impossible, the word itself says 'I'm possible'!",
            "Your time is limited, so don't waste it living someone else's life.",
            "Stay hungry. Stay foolish.",
            "Do what you can, with what you have, where you are.",
            "Be the change that you wish to see in the world.",
            "In the middle of difficulty lies opportunity.",
            "It does not matter how slowly you go as long as you do not stop.",
            "If you want to lift yourself up, lift up someone else.",
            "What you seek is seeking you.",
            "Yesterday is not ours to recover, but tomorrow is ours to win or lose.",
            "It is never too late to be what you might have been.",
            "Turn your wounds into wisdom.",
            "The secret of getting ahead is getting started.",
            "I have not failed. I've just found 10,000 ways that won't work.",
            "Either you run the day, or the day runs you.",
            "The mind is everything. What you think you become.",
            "Whatever you are, be a good one.",
            "If you can dream it, you can do it.",
            "The purpose of our lives is to be happy.",
            "If you judge people, you have no time to love them.",
            "The way to get started is to quit talking and begin doing.",
            "Happiness is not something readymade. It comes from your own actions.",
            "Impossible is just an opinion.",
            "A person who never made a mistake never tried anything new.",
            "The best revenge is massive success.",
            "Growth happens outside your comfort zone.",
            "Every accomplishment begins with the decision to try.",
            "Starve your doubts. Feed your faith.",
            "Your struggle is part of your story–and it will one day be part of your strength.",
            "No excuses. Just grow.",
            "What if I fall? Oh, but my darling, what if you fly?",
            "Progress, not perfection.",
            "Enjoy the little things.",
            "Success is a journey, not a destination.",
            "The only bad workout is the one that didn't happen.",
            "You are your only limit.",
            "Think like a pro, act like a pro.",
            "Every milestone started as a dream.",
            "Your speed doesn't matter, forward is forward.",
            "If the plan doesn't work, change the plan, not the goal.",
            "You are your best investment.",
            "Set goals that make you want to jump out of bed in the morning.",
            "The best organization tool is a clear vision.",
            "Elevate yourself everyday.",
            "You did not wake up to be mediocre.",
            "Motivation gets you started. Habit keeps you going.",
            "The more you practice, the luckier you get.",
            "Boldness breaks barriers.",
            "Visualize to realize.",
            "Set backs are set ups for comebacks.",
            "Call it a comeback, like it never went away.",
            "Sometimes the worst things in life bring the best gifts.",
            "Dare to begin.",
            "You can't have a better tomorrow if you're thinking about yesterday all the time.",
            "Change your thoughts and you change your world.",
            "Failure is not the opposite of success; it's part of success.",
            "You are the artist of your own life. Don't give the paintbrush to anyone else.",
            "Stop wishing. Start doing.",
            "Moments of hardwork are moments of growth.",
            "In order to grow, you must let go.",
            "Your future is created by what you do today, not tomorrow.",
            "The harder the fight, the sweeter the victory.",
            "Your only limit is you.",
            "Discomfort is the price of admission to a meaningful life.",
            "If it doesn't challenge you, it won't change you.",
            "You were born to be real, not to be perfect.",
            "Fear kills more dreams than failure ever will.",
            "Hustle in silence and let your success make the noise.",
            "The best view comes after the hardest climb.",
            "Your dreams are worth the risk.",
            "Don't compare your chapter 1 to someone else's chapter 20.",
            "She believed she could so she did.",
            "Make your life a masterpiece.",
            "The will to win is nothing without the will to prepare.",
            "Earned, not given.",
            "Be patient. Great things take time.",
            "Switch your negative self-talk into positive action.",
            "Your energy introduces you before you even speak.",
            "The only drive you need is from within.",
            "You are stronger than your excuses.",
            "Persevere until something happens.",
            "Today is your opportunity to build the tomorrow you want.",
            "The bigger the challenge, the greater the victory.",
            "Success is not how high you have climbed, but how you make a positive difference to the world.",
            "If you're going through hell, keep going.",
            "You can if you think you can.",
            "Rise and rise again until lambs become lions.",
            "Challenge yourself; it's the only path which leads to growth.",
            "Sometimes we're afraid not because we're unqualified, but because we're more than qualified.",
            "Turn your wounds into wisdom.",
            "Don't limit yourself. Many people limit themselves to what they think they can do.",
            "Opportunity is missed by most people because it is dressed in overalls and looks like work.",
            "Failure will never overtake me if my determination to succeed is strong enough.",
            "The road to success and the road to failure are almost exactly the same.",
            "I never dreamed about success. I worked for it.",
            "To live a creative life, we must lose our fear of being wrong.",
            "Be a voice, not an echo.",
            "Work until you no longer have to introduce yourself.",
            "Don't be afraid to be a beginner.",
            "Stay positive, work hard, make it happen.",
            "Fail seems like the end until you realize it's just a chapter.",
            "The way gets harder before it gets easier.",
            "With the new day comes new strength and new thoughts.",
            "You are capable of amazing things.",
            "Sometimes later becomes sooner than you think.",
            "Dream it. Wish it. Do it.",
            "Don't quit. Suffer now and live the rest of your life as a champion.",
            "The best view comes after the hardest climb.",
            "Your brain is a muscle. Train it.",
            "Success begins at the end of your comfort zone.",
            "The only battleworthy fight is the one within.",
            "Solve problems. Don't become one.",
            "Great things never came from comfort zones.",
            "Hustle until your haters ask if you associated.",
            "Don't wish it were easier; wish you were better.",
            "To succeed in life, you need two things: ignorance and confidence.",
            "Sometimes the smallest step in the right direction ends up being the biggest step of your life.",
            "It doesn't matter how slowly you go as long as you do not stop.",
            "Great minds discuss ideas; average minds discuss events; small minds discuss people.",
            "The only impossible journey is the one you never begin.",
            "Today is another chance to get stronger, to be better, to live better.",
            "Let your faith be bigger than your fears.",
            "Understand: everything takes time.",
            "The best preparation for tomorrow is doing your best today.",
            "Tough times never last but tough people do.",
            "Life is 10% what happens to you and 90% how you react to it.",
            "You didn't come this far to only come this far.",
            "Turn 'I can't' into 'I can' and that will take you places.",
            "Dreams are worth fighting for.",
            "Comfort zone: where dreams go to die.",
            "Build your dreams, or someone else will hire you to build theirs.",
            "The only way to do great work is to love what you do.",
            "It doesn't get easier. You just get stronger.",
            "Every day is a second chance.",
            "Don't count the ones you lose; count the ones you've won.",
            "Success is not final, failure is not fatal: it is the courage to continue that counts.",
            "Don't watch the clock; do what it does. Keep going.",
            "The future belongs to those who believe in the beauty of their dreams.",
            "The harder you work for something, the greater you'll feel when you achieve it.",
            "Dream big and dare to fail.",
            "Act as if what you do makes a difference. It does.",
            "What you get by achieving your goals is not as important as what you become by achieving your goals.",
            "Don't limit your challenges. Challenge your limits.",
            "If you want to achieve greatness, stop asking for permission.",
            "Start where you are. Use what you have. Do what you can.",
            "The only limit to our realization of tomorrow is our doubts of today.",
            "Go the extra mile. It's never crowded.",
            "Every moment is a fresh beginning.",
            "Don't wait. The time will never be just right.",
            "You are never too old to set another goal or to dream a new dream.",
            "Quick wins build momentum.",
            "The best way to get started is to quit talking and begin doing.",
            "Opportunity doesn't wait.",
            "Fail forward.",
            "You miss 100% of the shots you don't take.",
            "Rise above the storm and you will find the sunshine.",
            "You don't have to be great to start, but you have to start to be great.",
            "Success is the sum of small efforts, repeated day in and day out.",
            "If you can dream it, you can do it.",
            "Hard times don't create heroes. It is during the hard times that the 'hero' within us is revealed.",
            "Stay hungry. Stay foolish.",
            "Success doesn't just find you.",
            "Your life doesn't get better by chance, it gets better by change.",
            "What seems to us as tragedy, may be just the knock we need in the door of opportunity.",
            "Be so good they can't ignore you.",
            "Don't be pushed around by the fears in your mind. Be led by the dreams in your heart.",
            "Every accomplishment starts with the decision to try.",
            "You are braver than you believe, stronger than you seem and smarter than you think.",
            "Don't stop when you're tired. Stop when you're done.",
            "The secret of getting ahead is getting started.",
            "Push yourself, because no one else is going to do it for you.",
            "It's going to be hard, but hard doesn't mean impossible.",
            "Today's accomplishments were yesterday's impossibilities.",
            "Believe in yourself and all that you are.",
            "The best time to plant a tree was 20 years ago. The second best time is now.",
            "Don't count the days; make the days count.",
            "You don't fail until you stop trying.",
            "Make each day your masterpiece.",
            "The man who moves mountains begins by carrying away small stones.",
            "The pessimist sees difficulty in every opportunity. The optimist sees the opportunity in every difficulty.",
            "What you do today can improve all your tomorrows.",
            "Don't be afraid to give up the good to go for the great.",
            "I am not a product of my circumstances.",
            "The only place where success comes before work is in the dictionary.",
            "Dreams don't work unless you do."
        )

        /**
         * DAY_OF_YEAR runs from 1 to 365, or 366 in a leap year, in the device's default time
         * zone. Subtracting 1 makes January 1 map to index 0, and the modulo wraps around when the
         * day passes the list length. Because the day count restarts every year, January 1 always
         * shows the first quote. The result only changes when an update actually runs; nothing
         * here schedules one at midnight.
         */
        private fun getQuoteForToday(): String {
            // Using the device zone means the quote changes at local midnight, not at UTC
            // midnight.
            val currentTimezone = TimeZone.getDefault() // Use device default timezone
            val calendar = Calendar.getInstance(currentTimezone)
            val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            val quoteIndex = (dayOfYear - 1) % quotes.size
            return quotes[quoteIndex]
        }

        /**
         * Builds the whole widget view for one id and pushes it. The RemoteViews is new on each
         * call, so every part of the view must be set here.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val quoteText = getQuoteForToday()
            // The layout must contain the widget_background and iv_quote_text views targeted
            // below, or the host fails to apply these actions.
            val views = RemoteViews(context.packageName, R.layout.quotes2_layout)

            // The theme number is read per widget id, so two instances of this widget can use
            // different backgrounds.
            val theme = QuotesConfig.getTheme(context, appWidgetId)
            // Only theme 1 selects the alternate background. Every other value, including unknown
            // ones, maps to the quotes1 background.
            val backgroundRes = when (theme) {
                0 -> R.drawable.widget_quotes1_background
                1 -> R.drawable.widget_background
                2 -> R.drawable.widget_quotes1_background
                else -> R.drawable.widget_quotes1_background
            }
            // setInt calls the named setter on the view in the host process, so the method name
            // must match a public View method that takes an int.
            views.setInt(R.id.widget_background, "setBackgroundResource", backgroundRes)

            // Sizes here are bitmap pixels, not dp. The image view scales the result to the
            // widget's actual size, so 35f and 600 fix proportions rather than on-screen size.
            val textBitmap = createMultilineTextBitmap(
                context,
                quoteText,
                35f,
                context.getColor(R.color.widget_text),
                600 // Widget max width for text
            )

            // The bitmap is carried inside the RemoteViews to the host. A larger quote bitmap
            // makes each update's payload larger.
            views.setImageViewBitmap(R.id.iv_quote_text, textBitmap)
            // This replaces the widget's entire view with the new RemoteViews, not just the
            // changed parts.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
