package fr.torratec.assistant

internal class TurnShot(
    private val turnShot: Function1<Shot, Unit>,
    private val shot: Shot,
) : Function0<Unit> {
    /**
     * Binds one shot so the callback takes no arguments.
     */
    override operator fun invoke() {
        turnShot(shot)
    }
}
