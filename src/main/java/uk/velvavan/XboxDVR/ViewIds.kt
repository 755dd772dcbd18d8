package uk.velvavan.XboxDVR

/**
 * View ids looked up by the screens, under the names their code uses.
 */
object ViewIds {
    val ACHIEVEMENT_DESCRIPTION = R.id.achievementDescription
    val ACHIEVEMENT_GAMERSCORE = R.id.achievementGamerscore
    val ACHIEVEMENT_ICON = R.id.achievementIcon
    val ACHIEVEMENT_ICON_MASK = R.id.achievementIconMask
    val ACHIEVEMENT_IN_PROGRESS = R.id.achievementInProgress
    val ACHIEVEMENT_TITLE = R.id.achievementTitle
    val achievements = R.id.achievements
    val adView = R.id.adView
    val addFavouriteButton = R.id.addFavouriteButton
    val addFavouriteLayout = R.id.addFavouriteLayout
    val addFavouriteProgressBar = R.id.addFavouriteProgressBar
    val addFavouritePrompt = R.id.addFavouritePrompt
    val addFavouriteTitle = R.id.addFavouriteTitle
    val buttonDelete = R.id.roundedButtonSecondary
    val buttonEditGameClip = R.id.buttonEditGameClip
    val buttonLogin = R.id.buttonLogin
    val buttonSave = R.id.roundedButtonPrimary
    val buttonSaveGameClip = R.id.buttonSaveGameClip
    val buttonShareGameClip = R.id.buttonShareGameClip
    val clipsContainer = R.id.clipsContainer
    val clipsList = R.id.clipsList
    val clipsTitle = R.id.clipsTitle
    val closeAddFavouriteButton = R.id.closeAddFavouriteButton
    val completion = R.id.completion
    val dialogId = R.id.dialogId
    val downloadProgress = R.id.downloadProgress
    val editTextGamertag = R.id.editTextGamertag
    val emptyText = R.id.emptyText
    val favouritesRecyclerView = R.id.favouritesRecyclerView
    val favouritesTitle = R.id.favouritesTitle
    val filterButton = R.id.filterButton
    val friendsRecyclerView = R.id.friendsRecyclerView
    val friendsTitle = R.id.friendsTitle
    val gamerscore = R.id.gamerscore
    val gamertagEditText = R.id.gamertagEditText
    val headerLayout = R.id.headerLayout
    val imageButtonScreenshot = R.id.imageButtonScreenshot
    val imageViewGameClip = R.id.imageViewGameClip
    val layoutLogin = R.id.layoutLogin
    val loadingProgress = R.id.loadingProgress
    val loadingProgressBar = R.id.loadingProgressBar
    val playerViewElriVio = R.id.playerViewElriVio
    val progressBar = R.id.progressBar
    val progressBarDownloadGameClip = R.id.progressBarDownloadGameClip
    val progressBarEditGameClip = R.id.progressBarEditGameClip
    val progressBarLogin = R.id.progressBarLogin
    val progressBarShareGameClip = R.id.progressBarShareGameClip
    val progressUpdateId = R.id.progressUpdateId
    val screenshotPickerViewId = R.id.screenshotPickerViewId
    val screenshotsAllGamesId = R.id.screenshotsAllGamesId
    val screenshotsEmptyId = R.id.screenshotsEmptyId
    val screenshotsLoadingHolderId = R.id.screenshotsLoadingHolderId
    val screenshotsProgressBarId = R.id.screenshotsProgressBarId
    val screenshotsRecyclerViewId = R.id.screenshotsRecyclerViewId
    val screenshotsSectionTitleId = R.id.screenshotsSectionTitleId
    val screenshotsSwipeRefreshLayoutId = R.id.screenshotsSwipeRefreshLayoutId
    val swipeRefresh = R.id.swipeRefresh
    val swipeRefreshLayout = R.id.swipeRefreshLayout
    val textViewCreatedAt = R.id.textViewCreatedAt
    val textViewGameName = R.id.textViewGameName
    val title = R.id.title
    val titlePicker = R.id.titlePicker

    object id {
        val actionIcon = R.id.actionIcon
        val adView = R.id.adView
        val avatarButton = R.id.avatarButton
        val bottomNavigation = R.id.bottomNavigation
        val closeButton = R.id.closeButton
        val rootLayout = R.id.rootLayout
    }

    object Ids {
        val buttonDelete = R.id.buttonEditGameClip
        val buttonDownload = R.id.buttonSaveGameClip
        val buttonPlay = R.id.imageViewGameClip
        val buttonShare = R.id.buttonShareGameClip
    }
}
