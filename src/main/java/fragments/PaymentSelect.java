package fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorPaymentCreditCard;
import api.models.ZaltadorPaymentCreditCardsResponse;
import api.models.ZaltadorUser;

import com.squareup.picasso.Picasso;

import global.Analytics;
import global.Data;

import gr.zaltador.library.BaseActivity;
import gr.zaltador.library.R;
import gr.zaltador.library.ui.ZaltadorListAdapter;

/**
 * Lists payment options in a fixed order: cash, mpos, each saved card fetched from the API, then
 * an add-card row. The list is fetched again on each onStart using the temporary token. Tapping
 * cash, mpos or a card sends "CASH", "MPOS" or the card token as the new default. When the server
 * confirms, it starts a user refresh and goes back. Tapping add card forwards the token to the
 * add-card screen. Edit mode is toggled by the right action bar button, which appears only when
 * cards exist. In edit mode the text rows are blurred and ignored, and a card tap opens that card
 * for editing. The host activity is cast to Checkout.PaymentActions, Checkout.CheckoutActions and
 * Home.DishListActions.
 */
public class PaymentSelect extends BaseFragment implements AdapterView.OnItemClickListener, BaseActivity.OnBackPressedListener{

	/**
	 * Kept from onCreateView so the adapter can inflate rows later.
	 */
	LayoutInflater layoutInflater;

	ListView mPaymentMethodsListView;
	/**
	 * Holds Strings for the fixed rows and ZaltadorPaymentCreditCard objects for cards, and both
	 * getView and onItemClick branch on that type.
	 */
	ListAdapter<Object> mPaymentsAdapter;
	
	/**
	 * Set before any row is added, so getView can always read the default-payment flags from it.
	 */
	ZaltadorPaymentCreditCardsResponse responseObject;
	/**
	 * Decides whether the right action bar button offers edit.
	 */
	boolean userHasCards;
	boolean editModeEnabled = false;
	
	private String mTempToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.payment_select,null);
		
		mPaymentMethodsListView = (ListView)view.findViewById(R.id.payment_select_list);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// A new empty adapter on each start, so the list stays blank until the card request
		// succeeds.
		mPaymentsAdapter = new ListAdapter<Object>();
		mPaymentMethodsListView.setAdapter(mPaymentsAdapter);
		mPaymentMethodsListView.setOnItemClickListener(this);
		
		// Reset so the edit button stays hidden until a response shows at least one card.
		userHasCards = false;
		
		Data.getApi().getCreditCards(new ZaltadorApiResponseHandler(){
			@Override
			public void onSuccess(ZaltadorModelInterface model) {
				super.onSuccess(model);
				responseObject = (ZaltadorPaymentCreditCardsResponse) model;

				// Clearing first means a repeated response does not duplicate rows. With two cards
				// the list becomes cash, mpos, card 1, card 2, add card: five rows.
				mPaymentsAdapter.clearAll();
				
				mPaymentsAdapter.addItem(getContext().getString(R.string.payments_cash));
				mPaymentsAdapter.addItem(getContext().getString(R.string.payments_mpos));
				
				ZaltadorPaymentCreditCard[] cards = responseObject.getCreditCards();
				for (int i = 0; i< cards.length; i++){
					mPaymentsAdapter.addItem(cards[i]);
				}
				

				mPaymentsAdapter.addItem(getContext().getString(R.string.payments_addcard));
				mPaymentsAdapter.notifyDataSetChanged();
				
				// refreshActionBar then re-reads getActionBarRightTextResource, which now reflects
				// this value.
				userHasCards = cards.length > 0 ? true : false;
				
				refreshActionBar();
			}
		},mTempToken);
		Analytics.trackIntercom("visited payment picker screen");
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Text rows have no ids, so they are identified by comparing their text with the current
		// localized strings.
		Object object = mPaymentsAdapter.getItem(position);
		if (object == null)	return;
		if (!(object instanceof String) && !(object instanceof ZaltadorPaymentCreditCard)) return;
		// Every String branch requires edit mode to be off, so text rows do nothing while editing.
		if ((object instanceof String) && (getContext().getString(R.string.payments_addcard).contentEquals((String)object)) && !editModeEnabled){
			Analytics.trackIntercom("Clicked Add New Card");
			((Checkout.PaymentActions)getBaseActivity()).goToAddCard(mTempToken);
		}
		if ((object instanceof String) && (getContext().getString(R.string.payments_cash).contentEquals((String)object)) && !editModeEnabled){
			// The analytics event is sent only when cash is not already the user's default and an
			// order is in progress.
			if (!Data.getUser().hasDefaultPaymentCash() && ((Home.DishListActions)getBaseActivity()).getOrder() != null){
				Analytics.trackFirebaseChangedPaymentMethod(((Checkout.CheckoutActions)getBaseActivity()).getOrderSum(), ((Checkout.CheckoutActions)getBaseActivity()).getTotalWithPromo(), 
					((Home.DishListActions)getBaseActivity()).getSelectedAddress(), "credit card", "cash");
			}
			
			
			
			// "CASH" is sent in place of a card token. After the server confirms, the user refresh
			// starts and goBack runs without waiting for it, so Data.getUser() may hold the old
			// default for a moment.
			Data.getApi().setDefaultCreditCard("CASH", new ZaltadorApiResponseHandler(){
				@Override
				public void onSuccess(ZaltadorModelInterface model) {
					super.onSuccess(model);
					Data.getApi().getUser(new ZaltadorApiResponseHandler(false){
						@Override
						public void onSuccess(ZaltadorModelInterface model) {
							super.onSuccess(model);
							Data.setUser((ZaltadorUser) model);
						}
					});
					goBack();
				}
			});
		}
		if ((object instanceof String) && (getContext().getString(R.string.payments_mpos).contentEquals((String)object)) && !editModeEnabled){
			if (!Data.getUser().hasDefaultPaymentCash() && ((Home.DishListActions)getBaseActivity()).getOrder() != null){
				Analytics.trackFirebaseChangedPaymentMethod(((Checkout.CheckoutActions)getBaseActivity()).getOrderSum(), ((Checkout.CheckoutActions)getBaseActivity()).getTotalWithPromo(), 
						((Home.DishListActions)getBaseActivity()).getSelectedAddress(), "credit card", "mpos");
			}
			
			
			
			// Same flow as the cash row, with "MPOS" as the token.
			Data.getApi().setDefaultCreditCard("MPOS", new ZaltadorApiResponseHandler(){
				@Override
				public void onSuccess(ZaltadorModelInterface model) {
					super.onSuccess(model);
					Data.getApi().getUser(new ZaltadorApiResponseHandler(false){
						@Override
						public void onSuccess(ZaltadorModelInterface model) {
							super.onSuccess(model);
							Data.setUser((ZaltadorUser) model);
						}
					});
					goBack();
				}
			});
		}
		if (object instanceof ZaltadorPaymentCreditCard){
			// In edit mode a card tap first leaves edit mode and then passes the card to the host
			// for editing, if the host implements PaymentActions.
			if (editModeEnabled){
				toggleEditMode();
				if (getBaseActivity() != null && getBaseActivity() instanceof Checkout.PaymentActions)
					((Checkout.PaymentActions)getBaseActivity()).onCreditCardEditClicked((ZaltadorPaymentCreditCard)object); 
			}
			else{
				final ZaltadorPaymentCreditCard card = (ZaltadorPaymentCreditCard) object;
				// Logged only when the tapped card differs from the user's current payment token,
				// compared ignoring case, and an order is in progress.
				if (!card.getToken().equalsIgnoreCase(Data.getUser().getPaymentToken()) && ((Home.DishListActions)getBaseActivity()).getOrder() != null){
					Analytics.trackFirebaseChangedPaymentMethod(((Checkout.CheckoutActions)getBaseActivity()).getOrderSum(), ((Checkout.CheckoutActions)getBaseActivity()).getTotalWithPromo(), 
						((Home.DishListActions)getBaseActivity()).getSelectedAddress(), "cash", "credit card");
				}
				
				
				Data.getApi().setDefaultCreditCard(card.getToken(), new ZaltadorApiResponseHandler(){
					@Override
					public void onSuccess(ZaltadorModelInterface model) {
						super.onSuccess(model);
						Data.getApi().getUser(new ZaltadorApiResponseHandler(false){
							@Override
							public void onSuccess(ZaltadorModelInterface model) {
								super.onSuccess(model);
								Data.setUser((ZaltadorUser) model);
							}
						});
						goBack();
					}
				});
				
			}
		}
	
		
	}
	
	
	/**
	 * Caches one row's child views in its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView paymentIcon;
		TextView paymentTitle;
		ImageView defaultCheck;
		TextView addCardTitle;
		ImageView addIcon;
		View background;
		
		View blur;
	}

	protected class ListAdapter<T> extends ZaltadorListAdapter<T>{
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			View view;
			
			if (convertView == null){
				holder = new ViewHolder();
				
			    view = layoutInflater.inflate(R.layout.payment_select_row, null);
				
				holder.paymentIcon = (ImageView) view.findViewById(R.id.payment_select_row_icon);
				holder.paymentTitle = (TextView) view.findViewById(R.id.payment_select_row_text);
				holder.defaultCheck = (ImageView) view.findViewById(R.id.payment_select_row_check);
				
				holder.addCardTitle = (TextView) view.findViewById(R.id.payment_select_row_addcard);
				holder.addIcon = (ImageView) view.findViewById(R.id.payment_select_row_plus);
				holder.background = view.findViewById(R.id.payment_select_row_background);
				holder.blur = view.findViewById(R.id.payment_select_row_blur);
				
				view.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			
			// A recycled row may have shown another type. For example, an add-card row reused for
			// cash would keep its grey border and hidden title. Everything is therefore reset here
			// before the type-specific settings are applied.
			view.setBackgroundResource(0);
			holder.background.setVisibility(View.GONE);
			holder.addIcon.setVisibility(View.GONE);
			holder.addCardTitle.setVisibility(View.GONE);
			
			holder.blur.setVisibility(View.GONE);
			
			// a recycled "add card" row has these hidden
			holder.paymentIcon.setVisibility(View.VISIBLE);
			holder.paymentTitle.setVisibility(View.VISIBLE);
			
			if (getItem(position) instanceof String){
				// The blur overlay marks the text rows as inactive while editing.
				if (editModeEnabled) holder.blur.setVisibility(View.VISIBLE);
				String item = (String) getItem(position);
				holder.paymentTitle.setText(item);
				if (item != null && getContext().getString(R.string.payments_cash).contentEquals(item)){
					Picasso.with(getContext()).load(R.drawable.payment_cash).into(holder.paymentIcon);
					
					// The check mark comes from the last card response, not from Data.getUser().
					if (responseObject.hasDefaultPaymentCash()){
						holder.defaultCheck.setVisibility(View.VISIBLE);
					}
					else{
						holder.defaultCheck.setVisibility(View.GONE);
					}
				}
				else if (item != null && getContext().getString(R.string.payments_mpos).contentEquals(item)){
					Picasso.with(getContext()).load(R.drawable.payment_mpos).into(holder.paymentIcon);
					
					if (responseObject.hasDefaultPaymentMPOS()){
						holder.defaultCheck.setVisibility(View.VISIBLE);
					}
					else{
						holder.defaultCheck.setVisibility(View.GONE);
					}
				}
				else{
					// Any other text row is the add-card row. setBackgroundDrawable is used below
					// API 16 and setBackground from 16.
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						view.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.box_grey_border));
					else
						view.setBackground(getContext().getResources().getDrawable(R.drawable.box_grey_border));
					holder.background.setVisibility(View.VISIBLE);
					holder.addCardTitle.setVisibility(View.VISIBLE);
					holder.addIcon.setVisibility(View.VISIBLE);
					holder.paymentIcon.setVisibility(View.GONE);
					holder.paymentTitle.setVisibility(View.GONE);
					holder.defaultCheck.setVisibility(View.GONE);
				}
				
			}
			else if (getItem(position) instanceof ZaltadorPaymentCreditCard){
				ZaltadorPaymentCreditCard item = (ZaltadorPaymentCreditCard) getItem(position);
				
				// Icon choice in order: a local drawable id above 0, then a non-empty image URL
				// with the generic card as placeholder, then the generic card.
				if (item != null && item.getImageDrawable() > 0){
					Picasso.with(getContext()).load(item.getImageDrawable()).into(holder.paymentIcon);
				}
				else if (item != null && item.getImageUrl() != null && !TextUtils.isEmpty(item.getImageUrl())){
					Picasso.with(getContext()).load(item.getImageUrl()).placeholder(R.drawable.payment_card).into(holder.paymentIcon);
				}
				else{
					Picasso.with(getContext()).load(R.drawable.payment_card).into(holder.paymentIcon);
				}
				
				holder.paymentTitle.setText(item.getDisplayNumber());
				// A card is checked only when cash is not the default and its token exactly equals
				// the response's payment token. So while cash is the default, no card row shows a
				// check.
				if (responseObject.hasDefaultPaymentCash() || !item.getToken().contentEquals(responseObject.getPaymentToken())){
					holder.defaultCheck.setVisibility(View.GONE);
				}
				else{
					holder.defaultCheck.setVisibility(View.VISIBLE);
				}
			}
				
			
			return view;
		}
		
	}


	@Override
	public int getActionBarLeftTextResource() {
		return R.string.back;
	}
	
	@Override
	public int getActionBarRightTextResource() {
		// Returns -1 instead of a resource id when the user has no cards.
		if (userHasCards) return R.string.paymentselect_edit;
		else return -1;		
	}
	
	@Override
	public int getActionBarTitle() {
		return R.string.paymentselect_title;
	}

	/**
	 * Outside edit mode this goes back. In edit mode it hands off to the activity's
	 * onBackPressedWithoutOverride when the activity is a BaseActivity.
	 */
	@Override
	public void onActionBarLeftClick() {
		if (!editModeEnabled) goBack();
		else{
			if (getBaseActivity() instanceof BaseActivity){
				((BaseActivity)getBaseActivity()).onBackPressedWithoutOverride();
			}
			else
				goBack();
		}
	}
	
	@Override
	public void onActionBarRightClick() {
		toggleEditMode();
	}
	
	/**
	 * notifyDataSetChanged makes getView run again, so the blur overlays follow the new mode.
	 */
	private void toggleEditMode(){
		editModeEnabled = !editModeEnabled;
		mPaymentsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		if (editModeEnabled){
			toggleEditMode();
		}
		else{
			if (getBaseActivity() instanceof BaseActivity){
				((BaseActivity)getBaseActivity()).onBackPressedWithoutOverride();
			}
			else
				goBack();
		}
	}
	
	/**
	 * Must be set before onStart, which sends it with the card request; it is also forwarded to
	 * the add-card screen.
	 */
	public void setTempToken(String token){
		mTempToken = token;
	}
	@Override
	public String getScreenName() {
		return "payment select";
	}
}
