/*
 * Holds string keys for game and user data. Only k_logged_user is used here, by App's loggedUser
 * and logged_in. Keys declared var can be reassigned at runtime, unlike the val ones.
 */
package mn.ho.nnpoker

object AppKeys {
    val k_logged_user = "logged_user"

    var k_game_request = "game_request"
    var k_game_amount = "game_amount"
    var k_game_match = "game_match"
    var k_game_cashio = "game_cashio"
    var k_game_trans = "game_trans"
    var k_game_action = "game_action"
    var k_game_action_byid = "game_action_byid"

    val k_game_bank = "game_bank"
    val k_game_iotype = "game_iotype"
    val k_game_option = "game_option"
    val k_game_roomtype = "game_roomtype"
    val k_game_room = "game_room"
    var k_game_state = "game_state"
}
