package fr.torratec.assistant

import android.graphics.Bitmap
import java.io.File

/** Une photo prise : fichier original + miniature. */
class Shot(val file: File, val thumb: Bitmap?)
