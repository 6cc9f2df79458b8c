package app.link

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import zalbevik.android.gradehelper.R

/**
 * The link of a shared timetable's invitation and the ways the invitation sheet sends it. The link
 * carries the invitation's token; MainActivity opens it with the handle-invitation sheet.
 */
object InvitationLinkActions {
    private const val SCHEME = "zalbevik.android.gradehelper"
    private const val HOST = "invitation"

    fun linkOf(token: String): String = "$SCHEME://$HOST/$token"

    /** The token of an invitation link, or null when the uri is no such link. */
    fun tokenOf(uri: Uri?): String? =
        uri?.takeIf { it.scheme == SCHEME && it.host == HOST }?.lastPathSegment

    fun sendWhatsApp(context: Context, link: String) =
        start(context, link, textIntent(link).setPackage("com.whatsapp"))

    fun sendSms(context: Context, link: String) =
        start(context, link, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", link))

    fun sendEmail(context: Context, link: String) =
        start(
            context, link,
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.collaborative_timetable_dialog_create_invitation_title))
                .putExtra(Intent.EXTRA_TEXT, link)
        )

    fun shareLink(context: Context, link: String) {
        context.startActivity(Intent.createChooser(textIntent(link), null))
    }

    private fun textIntent(link: String) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)

    // Without the app an intent names (no WhatsApp, no mail or SMS app), the chooser offers the rest
    private fun start(context: Context, link: String, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            shareLink(context, link)
        }
    }
}
