/*
 * Builds the account sign-in screen as Compose extensions on AccountActivity, choosing between two
 * ConstraintLayout arrangements from the activity's window size classes. SignInView is the entry
 * point: a medium or expanded width gets the two-pane layout, and anything else gets the
 * single-pane layout, which also receives the height class. Both layouts show the same
 * illustration, title, subtitle and two account buttons, offset below the toolbar and status bar.
 * In both, the buttons call back into the activity's handleBack and refresh.
 */
package app.account.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.settings.AccountActivity

import com.skydoves.landscapist.glide.GlideImage as AppImage
import com.skydoves.landscapist.ImageOptions as ImageDisplayOptions

import theme.WindowSizeClass

import app.livedata.ThemeAttributes

/**
 * Main composable for sign-in screen.
 *
 * Adapts layout based on Window Size Class:
 * - Medium/Expanded: Two-pane layout with an illustration
 * - Otherwise: Single-pane constrained layout
 */
@Composable
fun AccountActivity.SignInView() {
    // Only the width picks the layout. For example, a compact width with an expanded height still
    // takes the single-pane branch, where the height class only decides whether the illustration
    // shows and where the content sits vertically.
    when (widthSizeClass) {
        WindowSizeClass.MEDIUM,
        WindowSizeClass.EXPANDED -> {
            TwoPaneSignInView()
        }
        else -> {
            SinglePaneSignInView(heightSizeClass)
        }
    }
}

/**
 * Single-pane layout for Compact Window Size Class.
 *
 * Uses a guideline from the top to split the illustration from the content,
 * which is a vertical chain of title, subtitle and the two action buttons.
 */
@Composable
fun AccountActivity.SinglePaneSignInView(
    heightSizeClass: WindowSizeClass
) {
    // The top padding clears the toolbar and status bar plus 8dp. Only the horizontal sides of the
    // system-bar insets are applied, so the top offset comes solely from that padding.
    ConstraintLayout(
        modifier = Modifier
            .padding(top = toolbarHeight + statusBarSize + 8.dp)
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Horizontal))
            .padding(horizontal = 32.dp),
    ) {
        val (decorationRef, contentRef) = createRefs()
        // This guideline divides the illustration from the content. With a compact height the
        // fraction is 0, so the content starts at the very top and takes the whole height.
        // Otherwise it sits at half the height, giving the upper half to the illustration and the
        // lower half to the content.
        val guideline = createGuidelineFromTop(
            fraction = if (heightSizeClass == WindowSizeClass.COMPACT) 0f else 0.5f
        )

        // The illustration is hidden when the height is compact
        if (heightSizeClass != WindowSizeClass.COMPACT) {
            // The image is bounded by the parent top and both sides (16dp margins) and by the
            // guideline (24dp), with fillToConstraints both ways, so its box follows the upper
            // half. ContentScale.Inside only shrinks the drawable to fit and never enlarges it.
            AppImage(
                imageModel = { R.drawable.ic_achievement },
                modifier = Modifier
                    .constrainAs(decorationRef) {
                        top.linkTo(parent.top, margin = 16.dp)
                        start.linkTo(parent.start, margin = 16.dp)
                        end.linkTo(parent.end, margin = 16.dp)
                        bottom.linkTo(guideline, margin = 24.dp)
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    }
                    .padding(bottom = 16.dp),
                imageOptions = ImageDisplayOptions(contentScale = ContentScale.Inside),
            )
        }

        // This nested layout holds the text and buttons between the guideline and the bottom of
        // the outer layout. Its own vertical scroll lets them be scrolled when they are taller
        // than that area.
        ConstraintLayout(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .constrainAs(contentRef) {
                    top.linkTo(guideline)
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                },
        ) {
            // These refs belong to the nested layout's scope. They link to each other and to this
            // layout's bounds, not to the guideline or the illustration outside.
            val (titleRef, subtitleRef, primaryRef, secondaryRef) = createRefs()

            // Title
            Text(
                text = stringResource(id = R.string.setup_fork_title),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .constrainAs(titleRef) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    }
                    .padding(bottom = 16.dp),
                style = MaterialTheme.typography.headlineSmall,
                color = Color(ThemeAttributes.resolveColor(LocalContext.current, R.attr.colorTextPrimary)),
            )

            // Subtitle
            Text(
                text = stringResource(id = R.string.account_sign_in_subtitle),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .constrainAs(subtitleRef) {
                        // The title's 16dp bottom padding comes after constrainAs, so it lies
                        // inside the title's measured box and forms the whole 16dp gap above the
                        // subtitle.
                        top.linkTo(titleRef.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    }
                    .padding(bottom = 48.dp),
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 24.sp,
                color = Color(ThemeAttributes.resolveColor(LocalContext.current, R.attr.colorTextSecondary)),
            )

            // Both buttons receive the activity itself and a callback into it: handleBack for the
            // primary button and refresh for the secondary one. The secondary button's 32dp bottom
            // padding keeps the group off the bottom edge.
            PrimaryAccountButton(
                account = this@SinglePaneSignInView,
                onBack = { handleBack() },
                modifier = Modifier
                    .constrainAs(primaryRef) {
                        top.linkTo(subtitleRef.bottom)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    }
                    .padding(bottom = 8.dp),
            )
            SecondaryAccountButton(
                account = this@SinglePaneSignInView,
                onRefresh = { refresh() },
                modifier = Modifier
                    .constrainAs(secondaryRef) {
                        top.linkTo(subtitleRef.bottom)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    }
                    .padding(bottom = 32.dp),
            )

            // The chain fixes the order as title, subtitle, primary, secondary, and packs them
            // together. A compact height uses bias 0.5, centering the group in the full height the
            // content then has. Otherwise bias 0f pins the group to the top of the lower half,
            // right under the illustration.
            createVerticalChain(
                titleRef, subtitleRef, primaryRef, secondaryRef,
                chainStyle = ChainStyle.Packed(if (heightSizeClass == WindowSizeClass.COMPACT) 0.5f else 0f)
            )
        }
    }
}

/**
 * Two-pane layout for Medium/Expanded Window Size Class.
 *
 * The illustration sits left of a vertical guideline, the text and actions right of it.
 */
@Composable
fun AccountActivity.TwoPaneSignInView() {
    // This is the fraction of the width where the vertical guideline falls; at 0.5 each pane gets
    // half the width.
    val startSpacerFraction = 0.5f

    // Here the scroll modifier is on the outer layout, so the illustration scrolls together with
    // the text rather than the text scrolling alone.
    ConstraintLayout(
        modifier = Modifier
            .padding(top = toolbarHeight + statusBarSize + 8.dp)
            .fillMaxSize()
            .padding(horizontal = 32.dp)
            .verticalScroll(rememberScrollState())
    ) {
        val (decorationRef, titleRef, subtitleRef, primaryRef, secondaryRef) = createRefs()

        val guideline = createGuidelineFromStart(fraction = startSpacerFraction)

        AppImage(
            imageModel = { R.drawable.ic_achievement },
            modifier = Modifier
                .heightIn(max = Dp.Infinity)
                .constrainAs(decorationRef) {
                    top.linkTo(parent.top, margin = 0.dp)
                    start.linkTo(parent.start)
                    bottom.linkTo(parent.bottom, margin = 24.dp)
                    end.linkTo(guideline, margin = 16.dp)
                    // The image has a fixed 240dp width but is linked on both sides, from the
                    // parent start to 16dp before the guideline. When that span is wider than
                    // 240dp, the default bias centers the image within it. Its height stretches
                    // from the top to 24dp above the bottom, and heightIn(max = Dp.Infinity) sets
                    // no upper limit.
                    width = Dimension.value(240.dp)
                    height = Dimension.fillToConstraints
                },
            imageOptions = ImageDisplayOptions(contentScale = ContentScale.Inside),
        )

        // Title text
        Text(
            text = stringResource(id = R.string.setup_fork_title),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .constrainAs(titleRef) {
                    top.linkTo(parent.top)
                    start.linkTo(guideline)
                    end.linkTo(parent.end, margin = 16.dp)
                    // The title has a fixed 320dp width between the guideline and 16dp before the
                    // parent end. The subtitle and both buttons link their start and end to the
                    // title and use fillToConstraints, so all four share its 320dp column.
                    width = Dimension.value(320.dp)
                }
                .padding(bottom = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
            color = Color(ThemeAttributes.resolveColor(LocalContext.current, R.attr.colorTextPrimary)),
        )

        // Subtitle text
        Text(
            text = stringResource(id = R.string.account_sign_in_subtitle),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .constrainAs(subtitleRef) {
                    // This 16dp top margin adds to the title's 16dp bottom padding, leaving 32dp
                    // between title and subtitle, against 16dp in the single-pane layout.
                    top.linkTo(titleRef.bottom, margin = 16.dp)
                    start.linkTo(titleRef.start)
                    end.linkTo(titleRef.end)
                    width = Dimension.fillToConstraints
                }
                .padding(bottom = 48.dp),
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = 24.sp,
            color = Color(ThemeAttributes.resolveColor(LocalContext.current, R.attr.colorTextSecondary)),
        )

        // The button wiring matches the single-pane layout: the activity is passed as the account,
        // with handleBack for this button and refresh for the next.
        PrimaryAccountButton(
            account = this@TwoPaneSignInView,
            onBack = { handleBack() },
            modifier = Modifier
                .constrainAs(primaryRef) {
                    bottom.linkTo(parent.bottom, margin = 32.dp)
                    start.linkTo(titleRef.start)
                    end.linkTo(titleRef.end)
                    width = Dimension.fillToConstraints
                }
                .padding(bottom = 8.dp),
        )

        SecondaryAccountButton(
            account = this@TwoPaneSignInView,
            onRefresh = { refresh() },
            modifier = Modifier
                .constrainAs(secondaryRef) {
                    bottom.linkTo(parent.bottom, margin = 32.dp)
                    start.linkTo(titleRef.start)
                    end.linkTo(titleRef.end)
                    width = Dimension.fillToConstraints
                }
                .padding(bottom = 32.dp),
        )

        // ChainStyle.Packed without an argument uses a bias of 0.5, so the group is always
        // centered vertically beside the illustration, unlike the height-dependent bias of the
        // single-pane chain.
        createVerticalChain(titleRef, subtitleRef, primaryRef, secondaryRef, chainStyle = ChainStyle.Packed)
    }
}
