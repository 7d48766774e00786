package mn.ho.nnpoker.models

/**
 * One seat's action in the current round.
 */
class RoundTurnItem(val index: Int) {
    var actionId: Int = 0
    var actionMoney: Int = 0
    var collectMoney: Int = 0
    var roundMoney: Int = 0
}
