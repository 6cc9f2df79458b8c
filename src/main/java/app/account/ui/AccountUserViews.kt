/*
 * Builds the account screen of AccountActivity with Compose. It shows the plan, purchase sync
 * status, the signed-in email, cloud sync status, billing alerts and a sign-out button. UserView
 * creates one ScrollState and passes it down to the Column in CompactUserView, so scrolling that
 * column also drives UserView's animated background color. Each section reads its data from
 * authRepo or viewModel flows through collectAsState, so it recomposes whenever those flows emit.
 * The alert composables each reduce the product and subscription lists to a boolean and draw an
 * AlertMessage only when it is true. Every alert except the transfer alert is also hidden when
 * isPlus is true.
 */
package app.account.ui

import android.content.Intent
import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import billing.BillingProducts
import billing.isAcknowledged
import billing.isActive
import billing.isRestored
import billing.isSubscriptionTransferable
import billing.isTransferable
import ui.card.CardPosition
import ui.card.cardBackground
import com.google.firebase.auth.FirebaseUser
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.settings.AccountActivity
import purchases.Product
import purchases.Subscription
import theme.WindowSizeClass
import theme.rippleColor
import java.text.DateFormat
import java.util.Calendar

/**
 * Root of the screen. It picks a layout from widthSizeClass and gives both layouts the same scroll
 * state and background color.
 */
@Composable
fun AccountActivity.UserView() {
    // The state is remembered here and not inside CompactUserView, because both the color
    // animation below and the scrolling Column must read the same offset.
    val scrollState = rememberScrollState()
    // The background switches to the surface color once the content is scrolled
    val color by animateColorAsState(
        targetValue = Color(
            if (scrollState.value > 0)
                surface2Color
            else
                getBackgroundColor()
        ),
        label = ""
    )
    // Medium and expanded widths get the two-column layout. Every other class gets the single
    // column, pushed below the status bar and toolbar by their heights plus 8dp. RegularUserView
    // adds that top padding itself.
    when (widthSizeClass) {
        WindowSizeClass.MEDIUM, WindowSizeClass.EXPANDED ->
            RegularUserView(
                modifier = Modifier.background(color),
                scrollState = scrollState
            )
        else -> CompactUserView(
            modifier = Modifier.background(color)
                .padding(top = statusBarSize + toolbarHeight + 8.dp),
            scrollState = scrollState
        )
    }
}

/**
 * Two-column layout: the account illustration sits left of the midline guideline and the compact
 * content sits right of it, both pinned to the top. The scrolling that moves the content and
 * switches the background comes from the scrollState handed to CompactUserView, not from the
 * freshly remembered state on this layout.
 */
@Composable
fun AccountActivity.RegularUserView(
    modifier: Modifier = Modifier,
    scrollState: ScrollState
) {
    ConstraintLayout(
        modifier
            .fillMaxSize()
            .padding(top = statusBarSize + toolbarHeight + 8.dp)
            .background(Color(getBackgroundColor()))
            .padding(horizontal = 32.dp)
            .scrollable(rememberScrollState(), Orientation.Vertical)
    ) {
        // Only two constrained children exist, the image and the content column.
        val (image, content) = createRefs()
        // Splits the screen into an illustration half and an account half
        val margin = createGuidelineFromStart(0.5f)

        // The image comes from a drawable resource loaded through Glide. ContentScale.Fit keeps
        // the whole illustration visible inside its half.
        GlideImage(
            imageOptions = ImageOptions(contentScale = ContentScale.Fit),
            modifier = Modifier
                .heightIn(max = Dp.Infinity)
                .constrainAs(image) {
                    start.linkTo(parent.start)
                    end.linkTo(margin)
                    top.linkTo(parent.top)
                    // fillToConstraints makes the width equal to the span between the linked
                    // anchors. For an 800dp wide screen, the 32dp padding on each side leaves
                    // 736dp, so the image gets 368dp.
                    width = Dimension.fillToConstraints
                },
            imageModel = { R.drawable.img_account }
        )

        CompactUserView(
            modifier = Modifier
                .heightIn(max = Dp.Infinity)
                .constrainAs(content) {
                    start.linkTo(margin)
                    end.linkTo(parent.end)
                    top.linkTo(parent.top)
                    // The content column takes the other half of the same span, from the guideline
                    // to the end of the parent.
                    width = Dimension.fillToConstraints
                },
            scrollState = scrollState
        )
    }
}

/**
 * Single-column content, also used as the right half of the regular layout. Top to bottom it holds
 * the plan section, the purchase sync section for Plus users only, email and cloud sync, then the
 * sign-out button, with 32dp between sections.
 */
@Composable
fun AccountActivity.CompactUserView(
    modifier: Modifier = Modifier,
    scrollState: ScrollState
) {
    val user by authRepo.user.collectAsState()
    val isPlus by viewModel.purchaseStatus.collectAsState()
    // This sync state only controls the active or inactive label and icon of the cloud sync row.
    val isPremium by authRepo.syncState.collectAsState()

    // Modifiers after verticalScroll apply to the scrolled content. So the 16dp bottom padding and
    // the navigation bar inset scroll with the sections instead of staying fixed on screen.
    Column(
        modifier
            .background(Color(getBackgroundColor()))
            .verticalScroll(scrollState)
            .padding(bottom = 16.dp)
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
    ) {
        // Shared by every section: 16dp side margins and horizontal centering inside the Column.
        val contentModifier = Modifier
            .padding(horizontal = 16.dp)
            .align(Alignment.CenterHorizontally)

        Spacer(Modifier.requiredHeight(8.dp))
        AccountPlanSection(
            modifier = contentModifier
        )

        val sectionSpacing = 32.dp

        Spacer(Modifier.requiredHeight(sectionSpacing))

        // Purchase sync is only relevant once the Plus status is set, so the section and its
        // trailing spacer are skipped otherwise.
        if (isPlus) {
            PurchasesSyncSection(
                modifier = contentModifier
            )
            Spacer(Modifier.requiredHeight(sectionSpacing))
        }

        UserInfoAndCloudSyncSection(
            modifier = contentModifier,
            user = user,
            isPremium = isPremium
        )
        Spacer(Modifier.requiredHeight(sectionSpacing))
        // The button does not sign out directly. It opens the account menu through
        // openAccountMenu.
        SignOutButton(
            modifier = contentModifier
                .fillMaxWidth(1f)
                .wrapContentHeight()
                .padding(bottom = sectionSpacing),
            onClick = { openAccountMenu() }
        )
    }
}

/**
 * Plan block. It shows a sync-account button for non-Plus users, then the plan card, a
 * manage-subscriptions card while any subscription is active, and finally up to five billing
 * alerts.
 */
@Composable
fun AccountActivity.AccountPlanSection(modifier: Modifier) {
    val inApps by viewModel.inAppProducts.collectAsState()
    val subscriptions by viewModel.subscriptions.collectAsState()
    val isPlus by viewModel.purchaseStatus.collectAsState()

    val hasActiveSubscription = subscriptions.any { it.isActive() }
    // With an active subscription the plan card is followed by the manage card
    val position = if (hasActiveSubscription) CardPosition.First else CardPosition.Single

    // Non-Plus users get a prompt to sync their account above the plan card, followed by a 24dp
    // gap.
    if (!isPlus) {
        SyncAccountButton(
            modifier = modifier,
            onClick = { syncAccount() }
        )
        Spacer(Modifier.requiredHeight(24.dp))
    }

    Row(
        modifier
            .defaultMinSize(minHeight = 56.dp)
            .cardBackground(position, Color(getCardColor()))
            .padding(horizontal = 16.dp)
    ) {
        Text(
            text = stringResource(R.string.settings_activity_label_accounts),
            style = primaryTextStyle(),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
            maxLines = 1
        )

        Spacer(Modifier.weight(1f))

        // The trailing label shows the Plus name when purchaseStatus is true, and the basic plan
        // name otherwise.
        Text(
            text = if (isPlus) {
                stringResource(R.string.billing_plus)
            } else stringResource(R.string.account_basic),
            style = secondaryTextStyle().copy(fontSize = 16.sp),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(vertical = 16.dp),
            maxLines = 1
        )
    }

    // The 2dp spacer separates the two cards, and CardPosition.Last matches the First position
    // chosen above. Tapping the card opens billing management.
    if (hasActiveSubscription) {
        Spacer(Modifier.requiredHeight(2.dp))
        Row(
            modifier
                .defaultMinSize(minHeight = 56.dp)
                .cardBackground(CardPosition.Last, Color(getCardColor()))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = { billing.openManagement() }
                )
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = stringResource(R.string.billing_manage_subscriptions),
                style = primaryTextStyle().copy(color = MaterialTheme.colorScheme.primary),
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically)
                    .padding(vertical = 16.dp)
            )
        }
    }

    // Each alert receives the top padding through its modifier, so the 24dp gap appears only when
    // that alert actually renders. When several conditions hold at once, the alerts stack in this
    // call order.
    RestoreSubscriptionView(
        modifier = modifier.padding(top = 24.dp),
        isPlus = isPlus,
        subs = subscriptions,
        onClick = { restorePurchases() }
    )
    TransferablePurchaseView(
        modifier = modifier.padding(top = 24.dp),
        inApps = inApps,
        subs = subscriptions,
        onClick = { viewModel.transferProducts() }
    )
    SubscriptionInGracePeriodView(
        modifier = modifier.padding(top = 24.dp),
        isPlus = isPlus,
        subs = subscriptions,
        onClick = { billing.openManagement() }
    )
    SubscriptionOnHoldView(
        modifier = modifier.padding(top = 24.dp),
        isPlus = isPlus,
        subs = subscriptions,
        onClick = { billing.openManagement() }
    )
    SubscriptionPausedView(
        modifier = modifier.padding(top = 24.dp),
        isPlus = isPlus,
        subs = subscriptions,
        onClick = { billing.openManagement() }
    )
}

/**
 * Shows the transfer alert when at least one in-app product or subscription is transferable and
 * its productId appears in BillingProducts.productIds(). Unlike the other alerts it ignores
 * isPlus. With an empty inApps list and one transferable subscription whose id is listed, the
 * alert still shows.
 */
@Composable
fun TransferablePurchaseView(
    modifier: Modifier,
    inApps: List<Product>,
    subs: List<Subscription>,
    onClick: () -> Unit
) {
    val hasAlert = inApps.any {
        // The id check limits the alert to products the app itself lists. Transferable purchases
        // of any other id are ignored.
        it.isTransferable() && BillingProducts.productIds().contains(it.productId)
    } || subs.any {
        it.isSubscriptionTransferable() && BillingProducts.productIds().contains(it.productId)
    }

    if (hasAlert) {
        AlertMessage(
            modifier = modifier,
            message = stringResource(R.string.billing_transfer_message),
            buttonText = stringResource(R.string.billing_transfer_button_text),
            onClick = onClick
        )
    }
}

/**
 * Shows the hold alert only for non-Plus users with at least one subscription on hold. An empty
 * list makes any false, so nothing is drawn.
 */
@Composable
fun SubscriptionOnHoldView(
    modifier: Modifier,
    isPlus: Boolean,
    subs: List<Subscription>,
    onClick: () -> Unit
) {
    val hasAlert = subs.any {
        it.isOnHold
    }

    if (!isPlus && hasAlert) {
        AlertMessage(
            modifier = modifier,
            message = stringResource(R.string.billing_account_hold_message),
            buttonText = stringResource(R.string.billing_fix_button_text),
            onClick = onClick
        )
    }
}

/**
 * Same pattern as the hold alert, but triggered by a subscription in its grace period, with its
 * own message. The button opens billing management through the caller's onClick.
 */
@Composable
fun SubscriptionInGracePeriodView(
    modifier: Modifier,
    isPlus: Boolean,
    subs: List<Subscription>,
    onClick: () -> Unit
) {
    val hasAlert = subs.any {
        it.isInGracePeriod
    }

    if (!isPlus && hasAlert) {
        AlertMessage(
            modifier = modifier,
            message = stringResource(R.string.billing_grace_period_message),
            buttonText = stringResource(R.string.billing_fix_button_text),
            onClick = onClick
        )
    }
}

/**
 * Shows the paused alert for non-Plus users with at least one paused subscription. The message
 * embeds a resume date.
 */
@Composable
fun SubscriptionPausedView(
    modifier: Modifier,
    isPlus: Boolean,
    subs: List<Subscription>,
    onClick: () -> Unit
) {
    val hasAlert = subs.any {
        it.isPaused
    }

    if (!isPlus && hasAlert) {
        AlertMessage(
            modifier = modifier,
            message = stringResource(
                R.string.billing_account_paused_message,
                subs.maxOf {
                    it.autoResumeTime
                }.formatDate()
            ),
            buttonText = stringResource(R.string.billing_account_paused_button_text),
            onClick = onClick
        )
    }
}

/**
 * Shows the restore alert for non-Plus users when some subscription is active and acknowledged but
 * not restored. The message carries the most recent purchase time.
 */
@Composable
fun RestoreSubscriptionView(
    modifier: Modifier,
    isPlus: Boolean,
    subs: List<Subscription>,
    onClick: () -> Unit
) {
    val needsRestore = subs.any {
        it.isActive() && it.isAcknowledged() && !it.isRestored()
    }

    if (!isPlus && needsRestore) {
        // The latest purchaseTime across all subscriptions is used. With times 1000 and 5000 the
        // message shows the date for 5000.
        val latestPurchaseTime = subs.maxOfOrNull {
            it.purchaseTime
        }
        AlertMessage(
            modifier = modifier,
            message = stringResource(
                R.string.billing_restore_message_with_date,
                (latestPurchaseTime ?: 0L).formatDate()
            ),
            buttonText = stringResource(R.string.billing_fix_button_text),
            onClick = onClick
        )
    }
}

/**
 * Alert card on a rounded secondary-container background. The 48dp icon tile sits at the top start
 * and the message fills the rest of the width, starting 12dp after the icon. The optional button
 * goes under the message, aligned with its start.
 */
@Composable
fun AlertMessage(
    modifier: Modifier = Modifier,
    message: String,
    buttonText: String? = null,
    onClick: () -> Unit = {}
) {
    ConstraintLayout(
        modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(
                MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(12.dp)
            )
    ) {
        val (icon, status, button) = createRefs()

        Box(
            Modifier
                .size(48.dp)
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(16.dp)
                )
                .constrainAs(icon) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
        ) {
            Image(
                imageVector = ImageVector.vectorResource(R.drawable.ic_notification),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp)
            )
        }

        Text(
            text = message,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = 20.sp,
            letterSpacing = 0.sp,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .constrainAs(status) {
                    top.linkTo(parent.top)
                    start.linkTo(icon.end, margin = 12.dp)
                    end.linkTo(parent.end)
                    width = Dimension.fillToConstraints
                }
        )

        // Without buttonText no button is created, and onClick is never invoked.
        if (buttonText != null) {
            Button(
                onClick = onClick,
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .constrainAs(button) {
                        top.linkTo(status.bottom)
                        start.linkTo(icon.end, margin = 12.dp)
                    },
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(text = buttonText)
            }
        }
    }
}

/**
 * Purchase sync block: a status row, a refresh card while sync is inactive, and a footer message
 * that explains the current status.
 */
@Composable
fun AccountActivity.PurchasesSyncSection(
    modifier: Modifier
) {
    val syncActive by viewModel.purchasesSync.collectAsState()

    // Without an active sync the card is followed by the refresh card
    Row(
        modifier
            .defaultMinSize(minHeight = 56.dp)
            .cardBackground(
                if (syncActive)
                    CardPosition.Single
                else
                    CardPosition.First,
                Color(getCardColor())
            )
            .padding(horizontal = 16.dp)
    ) {
        Text(
            text = stringResource(R.string.preference_account_purchase_sync_label),
            style = primaryTextStyle(),
            modifier = Modifier.align(Alignment.CenterVertically)
        )

        Spacer(Modifier.weight(1f))

        Text(
            text = if (syncActive) {
                stringResource(R.string.cloud_sync_active)
            } else stringResource(R.string.cloud_sync_inactive),
            style = secondaryTextStyle().copy(fontSize = 16.sp),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.CenterVertically),
            maxLines = 1
        )

        Spacer(Modifier.requiredWidth(8.dp))

        Image(
            imageVector = ImageVector.vectorResource(
                if (syncActive) {
                    R.drawable.ic_circle_check_fill
                } else R.drawable.ic_close_circle_grey600
            ),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .align(Alignment.CenterVertically),
            colorFilter = ColorFilter.tint(
                if (syncActive) {
                    MaterialTheme.colorScheme.primary
                } else MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
    }

    // The 2dp top padding comes before cardBackground, so the gap lies outside the card's
    // background. Tapping the card starts openPurchasesSync.
    if (!syncActive) {
        Row(
            modifier
                .defaultMinSize(minHeight = 56.dp)
                .padding(top = 2.dp)
                .cardBackground(CardPosition.Last, Color(getCardColor()))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(),
                    onClick = { openPurchasesSync() }
                )
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = stringResource(R.string.billing_dialog_refresh_purchases_subtitle),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically),
                maxLines = 1
            )
        }
    }

    // The footer uses the section modifier plus an extra 8dp inset on the sides and top. It picks
    // the positive or error message from the same sync flag.
    Text(
        text = if (syncActive) {
            stringResource(R.string.preference_account_purchase_sync_message_positive)
        } else stringResource(R.string.preference_account_purchase_sync_message_error),
        style = footerTextStyle(),
        modifier = modifier
            .padding(horizontal = 8.dp)
            .padding(top = 8.dp)
    )
}

/**
 * Two linked cards: the email row as First and the cloud sync row as Last, separated by 2dp.
 */
@Composable
fun AccountActivity.UserInfoAndCloudSyncSection(
    modifier: Modifier,
    user: FirebaseUser?,
    isPremium: Boolean
) {
    Row(
        modifier
            .defaultMinSize(minHeight = 56.dp)
            .cardBackground(CardPosition.First, Color(getCardColor()))
            .padding(horizontal = 16.dp)
    ) {
        Text(
            text = stringResource(R.string.teacher_label_mail),
            style = primaryTextStyle(),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(vertical = 16.dp)
                .padding(end = 16.dp)
                .align(Alignment.CenterVertically),
            maxLines = 1
        )

        Spacer(Modifier.weight(1f))

        // A null user or a null or blank email shows an empty label instead of failing.
        val email = user?.email

        Text(
            text = if (email.isNullOrBlank()) "" else email,
            style = secondaryTextStyle().copy(fontSize = 16.sp),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(vertical = 16.dp)
                .align(Alignment.CenterVertically),
            maxLines = 1
        )
    }

    Spacer(Modifier.requiredHeight(2.dp))

    // Tapping the cloud sync card opens PreferenceActivity by its fully qualified class name, with
    // the integer extra "Type" set to 4. The name string must match the real class, because
    // setClassName is not checked at compile time.
    Row(
        modifier
            .defaultMinSize(minHeight = 56.dp)
            .cardBackground(CardPosition.Last, Color(getCardColor()))
            .clickable(
                indication = ripple(color = rippleColor()),
                interactionSource = remember { MutableInteractionSource() },
                onClick = {
                    val intent = Intent().setClassName(this, "zalbevik.android.gradehelper.settings.PreferenceActivity")
                    intent.putExtra("Type", 4)
                    startActivity(intent)
                }
            )
            .padding(horizontal = 16.dp)
    ) {
        Text(
            text = stringResource(R.string.billing_perk_cloud_sync_title),
            style = primaryTextStyle(),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(vertical = 16.dp)
                .padding(end = 16.dp)
                .align(Alignment.CenterVertically),
            maxLines = 1
        )

        Spacer(Modifier.weight(1f))

        Text(
            text = if (isPremium) {
                stringResource(R.string.cloud_sync_active)
            } else stringResource(R.string.cloud_sync_inactive),
            style = secondaryTextStyle().copy(fontSize = 16.sp),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(vertical = 16.dp)
                .align(Alignment.CenterVertically),
            maxLines = 1
        )

        Spacer(Modifier.requiredWidth(8.dp))

        Image(
            imageVector = ImageVector.vectorResource(
                if (isPremium) {
                    R.drawable.ic_circle_check_fill
                } else R.drawable.ic_close_circle_grey600
            ),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .align(Alignment.CenterVertically),
            colorFilter = ColorFilter.tint(
                if (isPremium) {
                    MaterialTheme.colorScheme.primary
                } else MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
    }
}

/**
 * Formats epoch milliseconds as a date in the default locale, using the default date style and the
 * default time zone from Calendar.getInstance().
 */
private fun Long.formatDate(): String {
    val dateFormat = DateFormat.getDateInstance()
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this
    // Zero is the fallback that RestoreSubscriptionView passes when no purchase time exists. It is
    // logged separately so that it shows up apart from real timestamps.
    if (this == 0L) {
        Log.d("AccountActivity", "Suspicious time: 0 milliseconds.")
    } else {
        Log.d("AccountActivity", "Milliseconds: $this")
    }
    val formatted = dateFormat.format(calendar.time)
    return formatted
}
