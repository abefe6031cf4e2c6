/*
 * Shows one quote per day from a fixed list as a home-screen widget, drawing the text into a
 * bitmap because the widget's views are built through RemoteViews. When the host asks for an
 * update or the widget is resized, updateAppWidget picks the quote from the current day of the
 * year. It reads the per-widget theme to choose a background and applies the stored ratio
 * preference. It then wraps and renders the quote with createMultilineTextBitmap and
 * createTextLines, and pushes the result to the widget. Ratio preferences are kept per widget id:
 * pending values are applied at the start of each onUpdate, and the entries are removed when
 * widgets are deleted.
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
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Calendar
import java.util.TimeZone

/**
 * The provider keeps no instance state, so every callback rebuilds the widget from scratch using
 * the companion's shared quote list and helpers.
 */
class Quotes1 : AppWidgetProvider() {
    /**
     * The members here are static, so updateAppWidget can be called from other classes with a
     * Context and widget id without creating a provider instance.
     */
    companion object {
        /**
         * Indexed by getQuoteForToday with a zero-based day-of-year offset. Because that offset
         * never goes above 365, no entry after the 366th can ever be chosen. Appending or
         * reordering entries changes which quote appears on which date for every widget.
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
            "A simple thank you can change someone’s day.",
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
            "Your smile will change someone’s day.",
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
            "The right path may feel scary, but it’s worth it.",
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
            "Your presence brings peace to others.",
            "A hidden blessing will soon be revealed.",
            "You are attracting miracles into your life.",
            "A new dawn brings new strength.",
            "Your heart is a compass pointing to true north.",
            "A helpful stranger will appear in your life.",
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
            "You are perfectly imperfect, and that is beautiful.",
            "A newfound appreciation for life will emerge.",
            "Your dreams are the blueprints for your future.",
            "A sudden burst of inspiration will guide you.",
            "The universe is whispering your name."
        )
        /**
         * Renders the quote as centered, word-wrapped lines onto an ARGB bitmap. The width is at
         * least widgetWidth and the height is at least 100 px. Each line's ink bounds are measured
         * first so the block height and spacing are known before drawing, and the drawing pass
         * then positions every line from those stored bounds.
         */
        private fun createMultilineTextBitmap(
            context: Context,
            text: String,
            fontSizePx: Float,
            color: Int,
            widgetWidth: Int
        ): Bitmap {
            // The font asset is loaded on every call. If the load throws for any reason, such as a
            // missing or unreadable asset, the text falls back to the platform bold typeface
            // instead of failing the widget update.
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/mainb.otf")
            } catch (e: Exception) {
                Typeface.DEFAULT_BOLD
            }

            // The branches are checked top-down, so the longest threshold must come first or it
            // would be hidden by the smaller ones. With the 42 px base, a 100-character quote gets
            // 42 × 0.85 = 35.7 px, a 25-character quote gets 46.2 px, and anything from 30 to 60
            // characters keeps 42 px. Length counts UTF-16 characters, not words.
            val adjustedFontSize = when {
                text.length > 120 -> fontSizePx * 0.8f
                text.length > 90 -> fontSizePx * 0.85f
                text.length > 60 -> fontSizePx * 0.9f
                text.length < 30 -> fontSizePx * 1.1f
                else -> fontSizePx
            }

            // CENTER alignment makes the x passed to drawText the horizontal midpoint of each
            // line, which is why the draw loop only needs bitmapWidth / 2.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = adjustedFontSize
                this.color = color
                // Subpixel positioning and bitmap filtering smooth the glyph edges, which matters
                // because the host may scale the bitmap when it shows it.
                this.isSubpixelText = true
                this.isFilterBitmap = true
                this.textAlign = Paint.Align.CENTER
            }

            // Wrapping uses widgetWidth minus 40 px, which leaves about 20 px per side once lines
            // are centered. With the caller's 400 this gives a 360 px wrap width.
            val padding = 40
            val maxWidth = widgetWidth - padding

            val lines = createTextLines(text, paint, maxWidth)

            var maxLineWidth = 0
            var totalHeight = 0
            // Holds each line's bounds in the same order as lines, so the draw loop can look up
            // the matching Rect by index instead of measuring again.
            val lineHeights = mutableListOf<Rect>()

            for (line in lines) {
                val bounds = Rect()
                // getTextBounds returns the tight ink box relative to the baseline. Its height
                // changes from line to line, for example with descenders, so the block height is
                // the sum of the real line heights, not the line count times the font size.
                paint.getTextBounds(line, 0, line.length, bounds)
                lineHeights.add(bounds)
                // The widest line is tracked so the bitmap can grow past widgetWidth when a single
                // unbreakable word is wider than the wrap width.
                if (bounds.width() > maxLineWidth) maxLineWidth = bounds.width()
                totalHeight += bounds.height()
            }

            // The spacing is 20% of the average line height. The integer division happens before
            // the multiply, so a 90 px total over 3 lines gives 30 × 0.2 = 6 px. The empty check
            // avoids dividing by zero, which happens when the text is empty and createTextLines
            // returns no lines.
            val lineSpacing = if (lines.isNotEmpty()) {
                (totalHeight / lines.size * 0.2f).toInt()
            } else 0

            // Gaps sit only between lines, so n lines add n − 1 gaps. Three lines with 6 px
            // spacing add 12 px. With zero lines the spacing is 0, so the negative count adds
            // nothing.
            totalHeight += lineSpacing * (lines.size - 1)

            var bitmapWidth = maxLineWidth
            // The canvas is never narrower than widgetWidth. A line wider than the 360 px wrap
            // width but narrower than 400 px still fits without widening the bitmap.
            if (bitmapWidth < widgetWidth) bitmapWidth = widgetWidth

            var bitmapHeight = totalHeight
            val minHeight = 100
            // The 100 px floor keeps the bitmap from having zero height when there are no lines,
            // since Bitmap.createBitmap rejects zero dimensions. It also gives short one-line
            // quotes a stable minimum height.
            if (bitmapHeight < minHeight) bitmapHeight = minHeight

            // ARGB_8888 keeps an alpha channel, so pixels outside the glyphs stay transparent and
            // the widget background shows through.
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Center the text block vertically
            var currentY = (bitmapHeight - totalHeight) / 2f
            if (currentY < 0) currentY = 0f

            // Each line's baseline is placed so that the top of its ink lands exactly on currentY.
            // Afterward currentY moves down by that line's ink height plus the shared spacing, so
            // the gaps between glyph boxes are even.
            lines.forEachIndexed { index, line ->
                val bounds = lineHeights[index]
                val textX = bitmapWidth / 2f
                // bounds.top is negative, measured from the baseline up to the top of the ink.
                // With currentY = 10 and top = −30, the baseline is drawn at y = 40, and the
                // tallest glyph then starts at y = 10.
                val textY = currentY - bounds.top
                canvas.drawText(line, textX, textY, paint)
                currentY += bounds.height() + lineSpacing
            }

            return bitmap
        }

        // Greedy word wrap: a word that alone exceeds maxWidth still gets its own line
        private fun createTextLines(text: String, paint: Paint, maxWidth: Int): List<String> {
            // The text is split on single spaces only, so two spaces in a row produce an empty
            // word, and that keeps a double space inside the line. Text with no spaces becomes a
            // single word.
            val words = text.split(" ")
            val lines = mutableListOf<String>()
            // Holds the line being built. It is empty only before the first word is placed, which
            // is what the width check below relies on.
            var currentLine = ""

            for (word in words) {
                // The candidate is measured with the joining space included, so the check uses the
                // real rendered width of the line as it would appear.
                val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                val testWidth = paint.measureText(testLine)

                // The nonempty check means an overwide first word is never pushed out as an empty
                // line ahead of it. Instead that word starts the line by itself, and the next word
                // is tested against it.
                if (testWidth > maxWidth && currentLine.isNotEmpty()) {
                    lines.add(currentLine)
                    currentLine = word
                } else {
                    currentLine = testLine
                }
            }

            // The last line is never added inside the loop, so it is added here. The empty check
            // means that empty input returns an empty list instead of a single blank line.
            if (currentLine.isNotEmpty()) {
                lines.add(currentLine)
            }

            return lines
        }


        /**
         * The index comes from the device's default time zone, so all widgets show the same quote
         * on a given local day. On 1 February, DAY_OF_YEAR is 32, so the index is 31, the 32nd
         * entry. The quote only changes when one of the update paths runs again; crossing midnight
         * alone does not redraw the widget.
         */
        private fun getQuoteForToday(): String {
            val timeZone = TimeZone.getDefault()
            val calendar = Calendar.getInstance(timeZone)
            val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            // The subtraction turns the one-based DAY_OF_YEAR into a zero-based index, and the
            // modulo keeps the index inside the list when the list is shorter than the day number.
            val index = (dayOfYear - 1) % quotes.size
            return quotes[index]
        }


        /**
         * Builds a complete RemoteViews for one widget and sends it to the host, so each call
         * replaces whatever was shown before. The quote, background and bitmap are all recomputed
         * on every call, from the day of year and the theme stored for this widget id.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val quote = getQuoteForToday()

            // A fresh RemoteViews starts from the layout's defaults, so every setting this widget
            // depends on has to be applied again below before it is pushed.
            val views = RemoteViews(context.packageName, R.layout.quotes1_layout)

            // Theme 1 selects the general widget background. Theme 2, and any other value
            // including one never stored, falls to the quote-specific background.
            val theme = QuotesConfig.getTheme(context, appWidgetId)

            val bg = when (theme) {
                1 -> R.drawable.widget_background
                2 -> R.drawable.widget_quotes1_background
                else -> R.drawable.widget_quotes1_background
            }

            // RemoteViews cannot hold the view itself, so it records a call to
            // setBackgroundResource that the host replays on the view with this id inside its own
            // process.
            views.setInt(R.id.widget_background, "setBackgroundResource", bg)

            // Universal Ratio
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )


            // This base size is only the starting point. createMultilineTextBitmap scales it from
            // 0.8× to 1.1× depending on the quote's length.
            val defaultFontSize = 42f
            val quoteTextColor = context.getColor(R.color.widget_text)

            // The bitmap is sized from this fixed 400 px value, not from the widget's actual size.
            // As a result, the wrapping and the font size are the same at every widget size.
            val maxWidth = 400

            val bitmap = createMultilineTextBitmap(
                context,
                quote,
                defaultFontSize,
                quoteTextColor,
                maxWidth
            )

            // The bitmap is sent through RemoteViews to the host process, so the amount of data
            // sent grows with its pixel size. That size is set by the width and height chosen in
            // createMultilineTextBitmap.
            views.setImageViewBitmap(R.id.iv_quote_text, bitmap)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Runs whenever the widget is resized or its options change. newOptions is not read here; the
     * widget is simply rebuilt, which gives the ratio preference a chance to be applied again for
     * the new size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * After the platform's own handling, the ratio entries for the removed ids are deleted, so a
     * later widget that reuses an id does not pick up the old setting.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Called by the platform for each scheduled or requested refresh. Every id in the batch is
     * rebuilt, with all of them showing today's quote from the shared list.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Update ratio from pending
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // This loop runs only after the pending ratios have been written for the whole batch, so
        // each updateAppWidget call below happens after that step has finished for every id.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
