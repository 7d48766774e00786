/*
 * Builds and shows four custom dialogs without a title bar: a bank income or expense request form,
 * a balance picker driven by a seek bar, an exit confirmation and a plain alert. Each method
 * inflates its layout, wires listeners that capture local values in closures, and calls show last.
 * The request and balance dialogs check their input in the yes handler and report a JSONObject
 * through OnFireEventListener.onFire, while No, the close icon or cancelling only dismiss. The
 * request dialog reads user, option, bank and amount data from App and App.bag, and after a valid
 * expense writes a lowered amount back to App.bag.
 */
package mn.ho.nnpoker.activities.Gialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import java.util.ArrayList

import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.data.MapEntity
import mn.ho.system.helpers.AppHelper

import org.json.JSONArray
import org.json.JSONObject

object ViewDialog {
    /**
     * These are the request types accepted by showRequestDialog. Any value other than
     * REQUEST_TYPE_INPUT gets the expense layout, but the money check only passes for exactly 1 or
     * 2.
     */
    var REQUEST_TYPE_INPUT = 1
        private set
    var REQUEST_TYPE_OUTPUT = 2
        private set

    /**
     * result starts with user_id and the spinner listener fills in bank_id; the other fields are
     * added only when the yes button passes every check. A missing or non-numeric game option
     * throws here, before any dialog exists.
     */
    fun showRequestDialog(requestType: Int, activity: Activity, resultEvent: OnFireEventListener) {
        var result = JSONObject()
        result.put("user_id", App.loggedUser.getInt("id"))
        val gameOption = App.bag.getData(AppKeys.k_game_option) as JSONObject
        val accnum_min = java.lang.Long.parseLong(gameOption.getString("gp_client_account_number_min"))
        val money_divider = Integer.parseInt(gameOption.getString("gp_client_expense_money_divider"))
        val money_min = Integer.parseInt(gameOption.getString("gp_client_income_money_min"))

        // Spinner positions match this list's indices, which onItemSelected relies on when it maps
        // a position back to a bank id.
        var bank_list: ArrayList<MapEntity<Int, String>> = ArrayList()
        val tb_banks = App.bag.getData(AppKeys.k_game_bank) as JSONArray
        for (i in 0 until tb_banks.length()) {
            val bank = tb_banks.getJSONObject(i)
            bank_list.add(MapEntity(bank.getInt("id"), bank.getString("name")))
        }

        var dialog = Dialog(activity)
        // The no-title feature has to be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_request)
        // Removing the window background leaves only the layout's own drawing visible.
        dialog.window!!.setBackgroundDrawable(null)

        val et_request_accnumber = dialog.findViewById<EditText>(R.id.et_request_accnumber)
        val et_request_value = dialog.findViewById<EditText>(R.id.et_request_value)
        val et_request_money = dialog.findViewById<EditText>(R.id.et_request_money)
        val seekBar = dialog.findViewById<SeekBar>(R.id.sb_expense_money)
        val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
        // Income amounts are typed by hand. Expense amounts come only from the seek bar, so the
        // money field loses its background and focus and cannot be edited.
        if (requestType == REQUEST_TYPE_INPUT) {
            tvDialogTitle.text = activity.resources.getString(R.string.txt_request_income)
            et_request_accnumber.hint = activity.resources.getString(R.string.txt_request_income_accnumber)
            seekBar.visibility = View.GONE
            et_request_money.isFocusable = true
        } else {
            tvDialogTitle.text = activity.resources.getString(R.string.txt_request_expense)
            et_request_accnumber.hint = activity.resources.getString(R.string.txt_request_expense_accnumber)
            seekBar.visibility = View.VISIBLE
            et_request_money.background = null
            et_request_money.isFocusable = false
        }

        val spn_request_bank_id = dialog.findViewById<Spinner>(R.id.spn_request_bank_id)
        spn_request_bank_id.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // A bank_id of 0 is refused by the bank_id > 0 check on submit.
                result.put("bank_id", 0)
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val item = bank_list[position]
                result.put("bank_id", item.key)
            }
        }
        val adapter_spn = ArrayAdapter(activity, R.layout.spinner_item, bank_list)
        adapter_spn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spn_request_bank_id.adapter = adapter_spn
        // The listener fills bank_id once the spinner reports this selection. With an empty bank
        // list it never does, optInt returns 0, and submit is refused.
        spn_request_bank_id.setSelection(0)

        val btn_yes = dialog.findViewById<Button>(R.id.btn_yes)
        val btn_no = dialog.findViewById<Button>(R.id.btn_no)

        // The current amount caps an expense. This same bag object is changed in place after a
        // successful expense.
        val gamount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
        val u_amount = gamount.getInt("amount")
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p: SeekBar?, progress: Int, input: Boolean) {
                p?.let { sb ->
                    if (requestType == REQUEST_TYPE_OUTPUT) {
                        // For example, with divider 1000, progress 3 shows 3000 formatted. Commas
                        // are stripped again when the amount is read on submit.
                        et_request_money.setText(AppHelper.formatMoney(sb.progress * money_divider))
                    } else {
                        et_request_money.setText("")
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // This uses integer division, so amount 25500 with divider 1000 gives 25 steps; the
        // largest expense is then 25000 and the remaining 500 cannot be chosen. A divider of 0
        // throws here.
        seekBar.max = u_amount / money_divider
        seekBar.progress = 0

        btn_yes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checks run in order: value present, account number, amount range, then user
                // and bank. The first failure shows a toast and leaves the dialog open.
                val accnumber = et_request_accnumber.text.toString().toLongOrNull()
                if (AppHelper.isEmpty(et_request_value.text.toString())) {
                    val text = activity.resources.getString(R.string.msg_enter_correct_request_value)
                    App.showToast(text)
                } else if (accnumber == null || accnumber <= accnum_min) {
                    val text = activity.resources.getString(R.string.msg_enter_correct_request_accnumber)
                    App.showToast(text)
                } else {
                    // an empty or invalid amount is treated as 0 and rejected by the checks below
                    val money = et_request_money.text.toString().replace(",", "").toIntOrNull() ?: 0
                    // Income needs at least money_min. An expense needs at least one divider step
                    // and no more than the current amount. For example, with a minimum of 5000, a
                    // typed "4,999" parses to 4999 and is refused.
                    if (requestType == REQUEST_TYPE_INPUT && money >= money_min || requestType == REQUEST_TYPE_OUTPUT && money >= money_divider && money <= u_amount) {
                        if (result.optInt("user_id") > 0 && result.optInt("bank_id") > 0) {
                            // The dialog closes before the result is completed and sent.
                            dialog.dismiss()

                            resultEvent?.let {
                                if (requestType == REQUEST_TYPE_OUTPUT) {
                                    // The stored amount is lowered right away, for example 25000 -
                                    // 3000 leaves 22000. u_amount was read when the dialog opened,
                                    // so changes made to the bag after that are overwritten.
                                    gamount.put("amount", u_amount - money)
                                    App.bag.setData(AppKeys.k_game_amount, gamount)
                                }

                                result.put("iotype_id", requestType)
                                // This toLong cannot fail, because the same text already parsed in
                                // the check above during this click.
                                result.put("accnumber", et_request_accnumber.text.toString().toLong())
                                result.put("value", et_request_value.text.toString())
                                result.put("money", money)
                                // The description is the dialog title, which differs between
                                // income and expense.
                                result.put("description", tvDialogTitle.text.toString())
                                resultEvent.onFire(view, result)
                            }
                        } else {
                            val text = activity.resources.getString(R.string.msg_select_required_field_bank)
                            App.showToast(text)
                        }
                    } else {
                        if (requestType == REQUEST_TYPE_INPUT) {
                            // The minimum is formatted into the message and shown with the flag
                            // set to true; the expense error has no such detail.
                            var text = activity.resources.getString(R.string.format_income_money_min)
                            text = String.format(text, money_min)
                            App.showToast(text, true)
                        } else {
                            val text = activity.resources.getString(R.string.msg_enter_correct_price)
                            App.showToast(text)
                        }
                    }
                }
            }
        })
        btn_no.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })
        // The close icon only dismisses, like the No button, and sends no result.
        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Lets the user pick an amount from required_balance up to user_amount in steps of 10.
     * Confirming without touching the bar returns required_balance unchanged.
     */
    fun showSelUserBalanceDialog(activity: Activity, required_balance: Int, user_amount: Int, resultEvent: OnFireEventListener) {
        var user_balance = required_balance
        var result = JSONObject()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_sel_user_balance)
        dialog.window!!.setBackgroundDrawable(null)

        val txt_value = dialog.findViewById<TextView>(R.id.txt_value)
        txt_value.text = AppHelper.formatMoney(required_balance)
        // Integer division drops the remainder. For example, user_amount 1055 and required_balance
        // 200 give a max of 85, whose last step lands on 1050; the listener then adds the final 5.
        val maxProgress = (user_amount - required_balance) / 10
        val sbUserBalance = dialog.findViewById<SeekBar>(R.id.sbUserBalance)
        sbUserBalance.max = maxProgress
        sbUserBalance.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p: SeekBar?, progress: Int, input: Boolean) {
                // The balance is recomputed from progress on every change, so the top-up at the
                // end of the bar never builds up over repeated moves.
                user_balance = required_balance + progress * 10
                p?.let { sb ->
                    // at the end of the bar take the whole remaining amount
                    if (progress == sb.max && user_amount - user_balance > 0) {
                        val add_amount = user_amount - user_balance
                        user_balance = user_balance + add_amount
                    }
                }
                txt_value.text = AppHelper.formatMoney(user_balance)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        val btn_yes = dialog.findViewById<Button>(R.id.btn_yes)
        val btn_no = dialog.findViewById<Button>(R.id.btn_no)
        btn_yes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                resultEvent?.let {
                    // The caller receives only user_balance, the amount last shown in txt_value.
                    result.put("user_balance", user_balance)
                    resultEvent.onFire(view, result)
                }
            }
        })
        btn_no.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Yes sends {"confirm": true}. No or a cancel sends nothing, so the caller only hears of a
     * confirmation.
     */
    fun showExitFromRoomDialog(activity: Activity, title: String, msg: String, resultEvent: OnFireEventListener) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_exit_room_confirm)
        dialog.window!!.setBackgroundDrawable(null)

        val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
        tvDialogTitle.text = title
        val txtMessage = dialog.findViewById<TextView>(R.id.txt_message)
        txtMessage.text = msg
        val btn_yes = dialog.findViewById<Button>(R.id.btn_yes)
        val btn_no = dialog.findViewById<Button>(R.id.btn_no)

        val result = JSONObject()
        btn_yes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                resultEvent?.let {
                    result.put("confirm", true)
                    resultEvent.onFire(view, result)
                }
            }
        })
        btn_no.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Has only a close button and never calls back to the caller.
     */
    fun showAlertMessageDialog(activity: Activity, title: String, msg: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_warning_message)
        dialog.window!!.setBackgroundDrawable(null)

        val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
        tvDialogTitle.text = title
        val txtMessage = dialog.findViewById<TextView>(R.id.txt_message)
        txtMessage.text = msg
        val btn_no = dialog.findViewById<Button>(R.id.btn_no)

        btn_no.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }
}
