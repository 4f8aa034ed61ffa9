package org.seldato.app

/** The app's screens. */
enum class Screen { Main, Location, Apps, Advanced }
