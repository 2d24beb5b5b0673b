package com.bravovo.cloud

// Lower-case aliases of the colour tokens in Theme.kt, as the screens name them (a file of their own, so
// that their JVM getters do not clash with the tokens').

/** Alias of [Brand]. */
val brand = Brand

/** Alias of [SurfacePage]. */
val surfacePage = SurfacePage

/** Alias of [SurfaceSelected]. */
val surfaceSelected = SurfaceSelected

/** Alias of [TextPrimary]. */
val textPrimary = TextPrimary

/** Alias of [TextSecondary]. */
val textSecondary = TextSecondary

/** Alias of [TextTertiary]. */
val textTertiary = TextTertiary

/** Alias of [TextOnAccent]. */
val textOnAccent = TextOnAccent

/** Alias of [StrokeGlass]. */
val strokeGlass = StrokeGlass

/** Alias of [BorderSubtle]. */
val borderSubtle = BorderSubtle

/** Alias of [StatusVerified]. */
val statusVerified = StatusVerified

/** Alias of [StatusError]. */
val statusError = StatusError

/** Alias of [AvatarFallbackBg]. */
val avatarFallbackBg = AvatarFallbackBg

/** Alias of [AvatarFallbackBorder]. */
val avatarFallbackBorder = AvatarFallbackBorder

/** Alias of [GlassBg]. */
val glassBg = GlassBg

/** Alias of [GlassOnImageBg]. */
val glassOnImageBg = GlassOnImageBg

/** Alias of [GlassDialogBg]. */
val glassDialogBg = GlassDialogBg

/** Alias of [GlassSheetBg]. */
val glassSheetBg = GlassSheetBg

/** Alias of [Ink]. */
val ink = Ink
