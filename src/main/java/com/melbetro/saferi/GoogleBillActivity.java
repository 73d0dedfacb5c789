/*
 * Sells prepaid month periods through Google Play in-app billing, and reports each step to the
 * app's server as a fixed-layout binary packet. onCreate reads the target IMEI and MIN from the
 * intent, connects the BillingClient, loads details for the productIds list and shows one radio
 * button per product. Pressing pay first sends a pay request to the server, and only when its
 * reply succeeds does onResponse launch the Play purchase flow. Completed purchases are found by
 * queryPurchases, reported as a restore, consumed, and the consume result is reported again, while
 * pending purchases are reported from the purchase listener. Every server reply comes back to
 * onResponse, which branches on requestType.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;
import dialog.CustomDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class GoogleBillActivity extends Activity implements OnClickListener, ResponseCallback {
	Context   				context = (Context) this;
	Handler 		handler = new Handler(Looper.getMainLooper());
	/**
	 * Config and device info are loaded in onCreate, and both supply fields for the packets and
	 * URLs built later.
	 */
	ConfigStore		   config = new ConfigStore(this);
	DeviceInfo            packetManager = new DeviceInfo(this);

	/**
	 * Stays null until onCreate reaches the billing setup, which is why onDestroy checks it.
	 */
	BillingClient	   billingClient = null; 
	RadioGroup 	radioGroup = null;
	
	/**
	 * onClick parses the last two digits of each id as the number of months, and the id ending in
	 * 03 starts checked.
	 */
	String[] 	productIds     = {	"saferi_month_101",
											"saferi_month_102",
											"saferi_month_103",
											"saferi_month_106",
											"saferi_month_110",
											"saferi_month_112"};
	/**
	 * Filled in the order the query returns. Each radio button's view id is its index here, so the
	 * checked id selects the product.
	 */
	List<ProductDetails> productDetails = new ArrayList<>();
	/**
	 * Moves from NONE to READY or UNABLE once billing setup finishes, and onClick and onResume act
	 * on it.
	 */
	byte billingState = BILLING_USING_NONE;
	private static final byte BILLING_USING_NONE  = 0;
	private static final byte BILLING_USING_READY = 1;
	private static final byte BILLING_USING_UNABLE = 2;
	
	/**
	 * Target of the charge, taken from the intent extras and written into every packet body along
	 * with minutes.
	 */
	String  imei            = "";
	long    minutes         = 0;

	/**
	 * Holds the type of the request whose reply onResponse is reading; onResponse branches on it.
	 */
	byte    requestType = 0;
	private static final byte REQUEST_PAY    = 1;		// 결제요청
	private static final byte REQUEST_PURCHASE  = 2;		// 충전결과 전송
	private static final byte REQUEST_RESTORE     = 3;		// 충전복원요청	
	String  requestId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		
		// Must come before setContentView, because a window feature cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_googlebill);

		// A failed load returns early, leaving the screen without click handlers and without a
		// billing connection.
		if(config.loadConfig() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		int rstCode = packetManager.loadAppInfo();
		if(rstCode < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + rstCode, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Missing extras leave imei empty and minutes at 0; a missing IMEI key yields null, which
		// is reset below.
		try {
			Intent intent = getIntent();
			if(intent != null) {
				Bundle extras = intent.getExtras();
				if(extras != null) {
					imei = extras.getString("IMEI");
					minutes = extras.getLong("MIN");					
				}
			}
		} catch(Exception e) {}
		if(imei == null) imei = "";
		
		((TextView) findViewById(R.id.googlebill_tgt_min)).
				setText(AppUtils.formatPhoneNumber(context, config.countryCode, minutes, true));
		
		radioGroup = (RadioGroup) findViewById(R.id.pay_radio_group);
		findViewById(R.id.top_btn_back).setOnClickListener(this);
		findViewById(R.id.txt_btn_pay).setOnClickListener(this);
		findViewById(R.id.linear_btn_manual).setOnClickListener(this);

		// Only pending purchases (state 2) are reported here right away. Completed ones are picked
		// up by queryPurchases, which runs after setup and on each onResume.
		PurchasesUpdatedListener purchaseUpdated = (billingResult, purchases) -> {
			log("onPurchasesUpdated :: BillingResult[" + billingResult.getResponseCode() +
					"]  Purchase Cnt[" + (purchases != null ? purchases.size() : 0) + "]");
			if (billingResult.getResponseCode() == 0 && purchases != null) {
				for(Purchase purchase : purchases) {
					log("onPurchasesUpdated[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() +
							"] :: OrderID[" + purchase.getOrderId() + "]...process in queryPurchase() instead.");
					if (purchase.getPurchaseState() == 2) {
						handler.post(() -> sendPurchaseInfo(purchase));
					}
				}
			}
		};
		billingClient = BillingClient.newBuilder(GoogleBillActivity.this)
				.setListener(purchaseUpdated).enablePendingPurchases().build();
		
		billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            	// Response code 0 is OK, and the feature check below must also pass before billing
            	// counts as ready.
            	if (billingResult.getResponseCode() == 0) {
            		BillingResult billingResult2 = billingClient.isFeatureSupported("fff");
	                if(billingResult2.getResponseCode() != 0) {
	                    billingState = BILLING_USING_UNABLE;

						handler.post(() -> {
							showDialog(getString(R.string.googlebill_diag_notable_title),
										getString(R.string.googlebill_diag_content_customer1), true);
							AppUtils.reportError(context, "[E][GoogleBillActivity] onBillingSetupFinished failed!!..."
									+ "미지원 기능입니다. RESULT[" + billingResult.getResponseCode() + "]", "");
						});
	                }
	                else {
	                    billingState = BILLING_USING_READY;
	                    // Looks for completed but unconsumed purchases before any product is
	                    // shown.
	                    queryPurchases();

						List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
						for(int i=0; i<productIds.length; i++) {
							productList.add(QueryProductDetailsParams.Product.newBuilder()
									.setProductId(productIds[i]).setProductType("inapp").build());
						}

						QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
						billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
							@Override
							public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
								if (result.getResponseCode() == 0 && details != null) {
									for (int i = 0; i < details.size(); i++) {
										ProductDetails pd = details.get(i);
										productDetails.add(pd);
										// The tag joins the product id and the price in micros,
										// e.g. saferi_month_103,<micros>, and addRadioButton reads
										// the digits just before the comma.
										String id = pd.getProductId() + "," + pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
										String name = pd.getTitle();
										// Cuts the title from the character before its last '('
										// onward, so a title such as "One month (Saferi)" becomes
										// "One month".
										if (name.lastIndexOf("(") != -1) name = name.substring(0, name.lastIndexOf("(") - 1);
										String label = name + "  " + pd.getOneTimePurchaseOfferDetails().getFormattedPrice();   // 제품명 + 가격정보
										// Copied into a local so the posted lambda can capture the
										// index.
										int index = i;
										handler.post(() -> addRadioButton(index, id, label));
									}
								} else {
									handler.post(() -> {
										showDialog(getString(R.string.googlebill_diag_searchitem_title),
												getString(R.string.googlebill_diag_content_customer1), true);
										AppUtils.reportError(context, "[E][GoogleBillActivity] onSkuDetailsResponse failed!!..."
												+ "결제 아이템을 불러올 수 없습니다. RESULT[" + result.getResponseCode() + "]"
												+ ", SkuDetails Cnt[" + (details != null ? details.size() : 0) + "]", "");
									});
								}
							}

							// Runs on the main looper through handler.post and appends the button
							// to radioGroup.
							private void addRadioButton(int i, String id, String name) {
								LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params2.setMargins(0, 0, 0, 10);
								RadioButton newRadioButton = new RadioButton(context);
								newRadioButton.setLayoutParams(params2);
								newRadioButton.setId(i);
								newRadioButton.setTag(id);
								newRadioButton.setText(name);
								newRadioButton.setTextSize(17);
								// The two characters before the comma are the last two digits of
								// the product id, so saferi_month_103 gives "03" and becomes the
								// default choice.
								int index = id.indexOf(',');
								if (id.substring(index - 2, index).equals("03"))
									newRadioButton.setChecked(true);
								radioGroup.addView(newRadioButton);
							}
						});
	                }
				}
				else {
					// With UNABLE, pressing pay shows the same dialog again instead of starting a
					// payment.
					billingState = BILLING_USING_UNABLE;
					handler.post(() -> {
						showDialog(getString(R.string.googlebill_diag_notable_title),
									getString(R.string.googlebill_diag_content_customer1), true);
						AppUtils.reportError(context, "[E][GoogleBillActivity] onBillingSetupFinished failed!!..."
								+ "구글 결제를 로드할 수 없습니다. RESULT[" + billingResult.getResponseCode() + "]", "");
					});
				}
            }

            @Override
            public void onBillingServiceDisconnected() {
				// Losing the connection closes the screen rather than reconnecting.
				handler.post(() -> {
					Toast.makeText(context, getString(R.string.googlebill_alert_disconn), Toast.LENGTH_SHORT).show();
					log("onBillingServiceDisconnected called...구글 서버와 연결이 종료되었습니다. Activity close!!");
					finish();
				});
            }
        });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any failure of endConnection is ignored while the activity is torn down.
		if(billingClient != null) {
			try {
				billingClient.endConnection();
			} catch (Exception e) {}
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		// Re-checks purchases on each return to the screen, including after the Play purchase
		// screen closes, but only once setup has succeeded.
		if(billingState == BILLING_USING_READY)
			queryPurchases();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v) {
		// Each branch compares the clicked view with a fresh findViewById lookup.
		if (v == findViewById(R.id.top_btn_back)) {
			finish();
		}
        else if (v == findViewById(R.id.linear_btn_manual)) {
            // Builds the manual URL from the server address and language, then adds the OS
            // version, app version code and model as query parameters.
            String strUrl = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) + "/manual/extend.html";
            strUrl += "?OsVer=" + Build.VERSION.RELEASE;
            strUrl += "&AppVer=" + (int) packetManager.appVersionCode;
            strUrl += "&Model=" + config.model;
			AppUtils.openUrl(this, strUrl);
		}
		else if (v == findViewById(R.id.txt_btn_pay)) {
			// NONE means setup has not finished yet, and UNABLE means billing failed or is not
			// supported.
			if(billingState == BILLING_USING_NONE) {
				Toast.makeText(context, getString(R.string.googlebill_alert_wait), Toast.LENGTH_SHORT).show();
				return;
			}
			else if(billingState == BILLING_USING_UNABLE) {
				showDialog(getString(R.string.googlebill_diag_notable_title),
					getString(R.string.googlebill_diag_content_customer1), true);
				return;
			}
			// Returns -1 when nothing is checked; otherwise the id is the index into
			// productDetails set by addRadioButton.
			int selectedRadioId = radioGroup.getCheckedRadioButtonId();
			if(selectedRadioId == -1) {
				Toast.makeText(context, getString(R.string.googlebill_alert_select_period), Toast.LENGTH_SHORT).show();
				return;
			}
			String productId  = productDetails.get(selectedRadioId).getProductId();
			String currencyId  = productDetails.get(selectedRadioId).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
			long   productPrice  = productDetails.get(selectedRadioId).getOneTimePurchaseOfferDetails().getPriceAmountMicros();
			// For saferi_month_112 the last two characters "12" give 12 months.
			byte   months = Byte.parseByte(productId.substring(productId.length() - 2, productId.length()));
			// Converts micros to whole units and casts to short: 3,300,000,000 micros becomes
			// 3300.
			short  sellAmt = (short) (productPrice / 1000000);

			// The fixed seed is replaced at once by the current time, and nextInt(100000) gives 0
			// to 99999, stored as a decimal string.
			Random rand = new Random( 12 );
			rand.setSeed(System.currentTimeMillis());
			requestId = Integer.toString( rand.nextInt( 100000 ) );
			// Only the server request goes out here; the Play flow starts in onResponse once the
			// server accepts it.
			sendPaymentInfo(REQUEST_PAY, requestId, "", months, sellAmt, currencyId, productPrice, "");
		}
	}
	
    public void log(String log) {
    	((SaferiApplication)context.getApplicationContext()).writeLog("[GBILL]" + log);
    }
	
    /**
     * OK dismisses the dialog and the second button opens CustomerActivity. The neutral button,
     * added only when supportButton is true, opens the other payment path with type 3 for this
     * screen's target.
     */
    public void showDialog(String title, String content, boolean supportButton) {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(content);
    	dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
				dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.googlebill_diag_question), new OnClickListener() {
            @Override
            public void onClick(View v) {
				dialog.dismiss();
                Intent intent = new Intent(context, CustomerActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
            }
        });
    	if(supportButton) {
			dialog.setNeutralButton(getString(R.string.googlebill_diag_transfer), new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					AppUtils.openPayment(context, (byte) 3, config.imei, config.minNo, imei, minutes,
							config.countryCode, config.serverIp, packetManager.languageCode);
				}
			});
        }
		dialog.show();
    }
    
    /**
     * Reports the purchase as a restore, then consumes it so the same product can be bought again.
     * The consume result is reported as request 4 on success or 5 on failure.
     */
    public void handlePurchase(final Purchase purchase) {
    	log("handlePurchase[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() + "] :: OrderId[" + purchase.getOrderId()
    			+ "], PurchaseState[" + purchase.getPurchaseState() + "]");

		// The restore packet is queued on the main looper, and the consume below is started
		// without waiting for the restore's reply.
		handler.post(() -> sendRestoreInfo(purchase));

    	ConsumeParams consumeParams =
    			ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

		billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
    		@Override
			public void onConsumeResponse(BillingResult billingResult, String s) {
				log("onConsumeResponse[" + purchase.getAccountIdentifiers().getObfuscatedProfileId() + "] :: OrderId[" + purchase.getOrderId()
						+ "], billingResult[" + billingResult.getResponseCode() + "]");
				if(billingResult.getResponseCode() == 0) {
					// Waits 100 ms on the listener's thread before posting the result to the main
					// looper.
					try { Thread.sleep(100); } catch(Exception e) {}
					handler.post(() -> onConsumeSuccess(purchase));
				}
				else {
					try { Thread.sleep(100); } catch(Exception e) {}
					handler.post(() -> onConsumeFailure(purchase, billingResult));
				}
			}

			private void onConsumeSuccess(Purchase purchase) {
				sendPaymentInfo((byte) 4, purchase.getAccountIdentifiers().getObfuscatedProfileId()
						, purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
			}

			private void onConsumeFailure(Purchase purchase, BillingResult billingResult) {
				sendPaymentInfo((byte) 5, purchase.getAccountIdentifiers().getObfuscatedProfileId()
						, purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
				AppUtils.reportError(context, "[E][GoogleBillActivity] 구글 결제 소비 실패 (OrderId:"
						+ purchase.getOrderId() + ")(Result:" + billingResult.getResponseCode() + ")(Token:" + purchase.getPurchaseToken() + ")", "");
			}
		});
    }
    
    /**
     * Any failure shows a dialog and stops. Otherwise only purchases in state 1 (purchased) are
     * handled, and each one is reported and consumed.
     */
    public void queryPurchases() {
    	QueryPurchasesParams queryParams =
				QueryPurchasesParams.newBuilder()
						.setProductType("inapp").build();
		billingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
            @Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				log("onQueryPurchasesResponse :: Result[" + billingResult.getResponseCode() + "], found purchases["
						+ (purchases != null ? purchases.size() : 0) + "]");
            	if(billingResult.getResponseCode() != 0) {
            		handler.post(() -> {
						showDialog(getString(R.string.googlebill_diag_searchhis_title),
								getString(R.string.googlebill_diag_content_customer), false);
						AppUtils.reportError(context, "[E][GoogleBillActivity] onQueryPurchasesResponse failed!!..."
								+ "구매 기록을 조회할 수 없습니다. RESULT[" + billingResult.getResponseCode() + "]", "");
					});
					return;
				}
            	if(purchases != null && !purchases.isEmpty()) {
            		for(Purchase purchase : purchases) {
		        		log("onQueryPurchasesResponse[" + purchase.getAccountIdentifiers().getObfuscatedProfileId()
		        				+ "] :: OrderID[" + purchase.getOrderId() + "], State[" + purchase.getPurchaseState() + "]");
            			if (purchase.getPurchaseState() == 1) handlePurchase(purchase);		// 완료상태에 있는 것들만 처리한다.
            		}
            	}
            }
        });
    }
	
	// 충전 요구 , 충전 결과 통보 전문 보내는 함수
	public void sendPaymentInfo(byte request, String purchaseToken, String orderId,
								byte months, short sellAmt, String currencyId, Long sellAmtBySite,
								String consumeToken) {
    	log("sendPaymentInfo[" + (int) request + "] :: PayLoad[" + purchaseToken
    			+ "], OrderId[" + orderId + "]");
    	// Body layout after the 50-byte header: IMEI 15 bytes at 50, MIN long at 65, method at 73,
    	// months at 74, amount short at 75, token 30 bytes at 77, order id 30 at 107, currency 5
    	// at 137, site amount long at 142, request at 150, four zero bytes 151 to 154, token
    	// length short at 155, then the consume token at 157; hence 157 plus its length.
    	short length = (short) (157 + consumeToken.getBytes().length);
    	byte[] sndBuffer = new byte[length];
		Arrays.fill(sndBuffer, (byte) 0);
		ByteBuffer bb = ByteBuffer.wrap(sndBuffer);
		bb.position(50);							//	body starts after the 50-byte header
		bb.put(imei.getBytes());
		// Each text field is zero-padded up to its fixed width when it is shorter.
		for(int i=0; i<15-imei.getBytes().length; i++) bb.put((byte) 0x00);
		bb.putLong(minutes);
		bb.put( (byte) 1);							//	packet[73] Payment method
		bb.put(months);                         //  packet[74] 기간
		bb.putShort(sellAmt);                   //  packet[75] 단가
        bb.put(purchaseToken.getBytes());				 //  packet[77]
		for(int i=0; i<30-purchaseToken.getBytes().length; i++) bb.put((byte) 0x00);
		bb.put(orderId.getBytes());
		for(int i=0; i<30-orderId.getBytes().length; i++) bb.put((byte) 0x00);
		bb.put(currencyId.getBytes());
		for(int i=0; i<5-currencyId.getBytes().length; i++) bb.put((byte) 0x00);
		bb.putLong(sellAmtBySite);
		bb.put(request);
		// Set here and again in the reply callback below, because another request may be sent
		// before this one is answered.
		requestType = request;
		for (int i = 0; i < 4; i++) bb.put((byte) 0x00);
		bb.putShort((short) consumeToken.getBytes().length);
		if(!consumeToken.equals("")) bb.put(consumeToken.getBytes());

        // The header fills the first 50 bytes with the total length and transaction code 5300,
        // which onResponse checks in replies.
        packetManager.writeHeader(config, sndBuffer, (short) length,
				(short) 5300, (byte) 0);
		// The callback restores requestType to this packet's own request before calling
		// onResponse.
		new PacketRequestTask(this, (code, response, etc) -> { requestType = request; onResponse(code, response, etc); },
			true, config, packetManager,
			sndBuffer, config.minNo, false
		).execute();
	}
	
    /**
     * Request 3, used for purchases found by queryPurchases before they are consumed.
     */
    private void sendRestoreInfo(Purchase purchase) {
     	sendPaymentInfo(REQUEST_RESTORE, purchase.getAccountIdentifiers().getObfuscatedProfileId()
    			, purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
    }

    /**
     * Request 2, used for pending purchases from the listener; its reply closes the screen.
     */
    private void sendPurchaseInfo(Purchase purchase) {
     	sendPaymentInfo(REQUEST_PURCHASE, purchase.getAccountIdentifiers().getObfuscatedProfileId()
    			, purchase.getOrderId(), (byte) 0, (short) 0, "", 0L, purchase.getPurchaseToken());
    }

	@Override
	public void onResponse(int code, byte[] response, String etc) {
		// A negative code means the exchange itself failed, so there is no reply to parse.
		if(code < 0) {
			showDialog(getString(R.string.googlebill_diag_commerr_title),
					getString(R.string.googlebill_diag_content_customer), false);
			log("ERR!! reportBack :: 통신실패가 발생되었습니다. : " + code);
			return;
		}
		
		ByteBuffer bb = ByteBuffer.wrap(response);
		// The transaction code short sits at header offset 9, the response kind at 49 and the
		// result at 50, the first body byte. Replies for other transactions are ignored.
		short tr = bb.getShort(9);	// Header TR
		byte errResId = bb.get(49);
		byte result = bb.get(50);
		if(tr != 5300) return;

		// 'E' (error) and 'I' (information) responses carry a code, a length and a message
		if(errResId == 69 || errResId == 73) {
			short err = bb.getShort(50);
			short msgLength = bb.getShort(52);
			// Limits the message to the bytes present: msgLength 100 in a 120-byte reply reads 66
			// bytes.
			int textLength = Math.max(0, Math.min(msgLength, response.length - 54));
			String sMessage = new String(response, 54, textLength).trim();
			if(errResId == 69) {
				showDialog(getString(R.string.googlebill_diag_recverr_title),
						getString(R.string.googlebill_diag_content_customer), false);
				log("ERR!! reportBack :: 에러응답이 수신되었습니다. : " + err);
			}
			else {
				AppUtils.showMessage(context, sMessage, false);
			}
			return;
		}

		// Request types 4 and 5 from the consume report have no case, so their replies end here.
		switch(requestType) {
			case REQUEST_PAY:
				if(result != 1) {
					showDialog(getString(R.string.googlebill_diag_recvfail_title),
							getString(R.string.googlebill_diag_content_customer), false);
					log("ERR!! reportBack :: 처리가 실패되었습니다. : " + result);
					return;
				}
				// 결제정보 전송이 성공했으므로 작업을 수행한다.
				log("launchBillingFlow calling...");
				// Reads the current selection, which picks the product that pay was pressed for.
				int selectedRadioId = radioGroup.getCheckedRadioButtonId();
				ProductDetails product = productDetails.get(selectedRadioId);

				List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
				productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(product)
						.build());

				// requestId becomes the profile id that later purchases return, and the account id
				// is derived from the stored IMEI by AppUtils.toAccountId.
				BillingFlowParams params = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productList)
						.setObfuscatedProfileId(requestId)
						.setObfuscatedAccountId(AppUtils.toAccountId(config.imei))
						.build();

				// Code 0 means the Play screen opened. The purchase itself arrives later through
				// the listener or queryPurchases.
				BillingResult responseCode = billingClient.launchBillingFlow(this, params);
				if(responseCode.getResponseCode() != 0) {
					showDialog(getString(R.string.googlebill_diag_itemerr_title),
							getString(R.string.googlebill_diag_content_customer), false);
					AppUtils.reportError(context, "[E][GoogleBillActivity] launchBillingFlow failed..."
							+ "구글 결제 팝업 실패 (Response:" + responseCode.getResponseCode() + ")", "");
				}
				break;
			case REQUEST_PURCHASE:
				finish();
				break;
			case REQUEST_RESTORE:
				// An empty requestId means no pay request began on this screen. A restore found on
				// entry then only shows a dialog, and only when the server returns 1.
				if(requestId.equals("")) {
					if( result == 1) {
						showDialog(getString(R.string.googlebill_diag_notapply_title),
								getString(R.string.googlebill_diag_content_period), false);
					}
					return;
				}
				if(result != 1) {
					showDialog(getString(R.string.googlebill_diag_recvfail_title),
							getString(R.string.googlebill_diag_content_customer), false);
					log("ERR!! reportBack :: 처리가 실패되었습니다. : " + result);
					return;
				}
				// A restore that follows a purchase started here closes the screen once the server
				// accepts it.
				finish();
				break;
		}
	}
}
