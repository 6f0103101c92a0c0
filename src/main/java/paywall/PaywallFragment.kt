/*
 * Subscription paywall screen built from PurchaseManager.offerings. It picks the first
 * subscription package, builds the price and trial texts, and wires the button to buy that
 * package. With no subscription it shows an unavailable state whose button fetches offerings
 * again. A successful purchase is reported to the parent fragment through PurchaseDialogCallback.
 * The view binding is set in onViewCreated and read by an observer tied to the view lifecycle.
 */
package paywall

import app.sync.PurchaseManager
import com.lanrizo.theorytest.R
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.ProductType
import com.revenuecat.purchases.Store
import databinding.FragmentSubDialogProBinding
import periods.PeriodText
import periods.TrialDurationText

class PaywallFragment : Fragment(R.layout.fragment_sub_dialog_pro) {

    companion object {
        /**
         * Puts combinedPrice into the arguments Bundle under the key combined_price; a null value
         * is stored as given.
         */
        @JvmStatic
        fun newInstance(combinedPrice: String?) =
            PaywallFragment().apply {
                arguments = Bundle().apply {
                    putString("combined_price", combinedPrice)
                }
            }
    }

    /**
     * Non-null once onViewCreated has bound the view; the !! uses in applyTopicLabel depend on
     * running after that bind.
     */
    private var binding: FragmentSubDialogProBinding? = null
    /**
     * Stays null when the parent fragment is absent or doesn't implement PurchaseDialogCallback,
     * and then completion goes unreported.
     */
    private var callback: PurchaseDialogCallback? = null
    private val purchaseManager = PurchaseManager

    private fun formatPeriodUnit(unitCode: String?) =
        PeriodText.from(unitCode).label()

    private fun formatIsoPeriod(iso: String?) =
        TrialDurationText.from(iso).label()

    /**
     * Cancel does nothing, an error shows its message in a short toast, and success notifies the
     * parent.
     */
    private fun purchase(myPackage: Package) {
        purchaseManager.purchase(requireActivity(), myPackage, object : PurchaseManager.PurchaseCallback {
            override fun onSuccess() { notifyPurchaseCompleted() }
            override fun onCancel() {}
            override fun onError(message: String) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun notifyPurchaseCompleted() {
        callback?.onPurchaseCompleted()
    }

    /**
     * Rewrites the label only while it still holds exactly "All topics".
     */
    private fun applyTopicLabel() {
        val isSpecialTopic =
            "cars".contains("cars") || "cars".contains("moto")
        if (isSpecialTopic && TextUtils.equals("All topics", binding!!.topicsBenefit.text)) {
            binding!!.topicsBenefit.text = "All case studies and topics"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as? cast gives null instead of throwing when the parent doesn't match.
        callback = parentFragment as? PurchaseDialogCallback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSubDialogProBinding.bind(view)
        applyTopicLabel()
        // Observing with viewLifecycleOwner stops updates when the view is destroyed; a re-created
        // view registers a new observer.
        PurchaseManager.offerings.observe(viewLifecycleOwner, { offerings ->
            val subscription = offerings.firstOrNull { it.product.type == ProductType.SUBS }
            if (subscription != null) {
                val price = subscription.product.price.formatted
                val subscriptionUnit = subscription.product.period?.unit?.name
                // Empty when the product has no free trial; on the Amazon store an empty value is
                // replaced by the ISO period P7D.
                val freeTrialPeriod = subscription.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod?.iso8601.orEmpty().let {
                    if (it.isEmpty() && PurchaseManager.store == Store.AMAZON) "P7D" else it
                }
                // An empty trial selects the plain price string; otherwise the trial string gets
                // the trial period, the price and the unit.
                val subtitle = when {
                    TextUtils.isEmpty(freeTrialPeriod) ->
                        getString(R.string.trial_expired_price, price, formatPeriodUnit(subscriptionUnit))
                    else ->
                        getString(R.string.trial_expired_free_trial_price, formatPeriodUnit(freeTrialPeriod), price, formatPeriodUnit(subscriptionUnit))
                }
                binding?.subtitleText?.text = Html.fromHtml(subtitle)
                binding?.titleText?.text = getString(R.string.title_unlimited_title)
                binding?.firstBenefit?.visibility = View.VISIBLE
                binding?.thirdBenefit?.visibility = View.VISIBLE
                binding?.fifthBenefit?.visibility = View.VISIBLE
                binding?.secondBenefit?.visibility = View.VISIBLE
                binding?.topicsBenefit?.visibility = View.VISIBLE
                binding?.fourthBenefit?.visibility = View.VISIBLE
                // The same empty-trial test picks the button label; with a trial, formatIsoPeriod
                // supplies the duration text.
                when {
                    TextUtils.isEmpty(freeTrialPeriod) ->
                        binding?.subscribeButton?.text = getString(R.string.btn_subscribe)
                    else -> {
                        val trialDuration = formatIsoPeriod(freeTrialPeriod)
                        binding?.subscribeButton?.text = getString(R.string.btn_free_trial, trialDuration)
                    }
                }
                // Set again on each emission, so a click always buys the package from the latest
                // offerings.
                binding?.subscribeButton?.setOnClickListener { purchase(subscription) }
            } else {
                // Reached for an empty list too, as published by configure before any fetch
                // succeeds.
                binding?.titleText?.text = getString(R.string.title_unavailable)
                binding?.subtitleText?.text = getString(R.string.description_unavailable)
                binding?.firstBenefit?.visibility = View.GONE
                binding?.thirdBenefit?.visibility = View.GONE
                binding?.fifthBenefit?.visibility = View.GONE
                binding?.secondBenefit?.visibility = View.GONE
                binding?.topicsBenefit?.visibility = View.GONE
                binding?.fourthBenefit?.visibility = View.GONE
                binding?.subscribeButton?.text = getString(R.string.retry)
                // A successful fetch publishes new offerings, and this observer then redraws the
                // screen.
                binding?.subscribeButton?.setOnClickListener { purchaseManager.fetchOfferings() }
            }
        })
    }
}
