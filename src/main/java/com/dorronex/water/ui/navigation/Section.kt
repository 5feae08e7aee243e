package com.dorronex.water.ui.navigation

/** Top-level app sections: splash -> auth -> (forced) change-password -> main. */
enum class Section { Splash, Auth, ForcedChangePassword, App }
