package app.mainui

/** A document download that was refused; the message is shown to the user as it is. */
class DownloadException(message: String) : Exception(message)
