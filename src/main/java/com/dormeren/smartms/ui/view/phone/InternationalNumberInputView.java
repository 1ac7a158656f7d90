/*
 * Phone number entry made of a country-code spinner and a number field, whose country list is
 * loaded off the main thread, sorted by name, then preselected from the SIM country or, failing
 * that, a LocalCountryCodeRequest lookup. The constructor starts AsyncPhoneInitTask before
 * inflating the layout. Its result is applied in onPostExecute, which installs a CountryAdapter
 * over the list and stores the list in mData, the list setCountryCodeIso searches. CountryAdapter
 * turns each Country into a row, using a fixed table from two-letter ISO codes to flag drawables.
 * Callers read the selection through getCountryCode, getCountryCodeISO and
 * getInternationalPhoneNumber, which joins the dialing code and the typed text.
 */
package com.dormeren.smartms.ui.view.phone;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dormeren.smartms.R;
import com.dormeren.smartms.network.http.request.LocalCountryCodeRequest;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternationalNumberInputView extends LinearLayout {

	private EditText mPhoneNumberText;

	private Spinner mSpinner;

	private CountryAdapter mAdapter;

	/**
	 * Stays null until onPostExecute assigns the loaded list; it is the same list and order the
	 * adapter holds, so an index here is also a spinner position.
	 */
	private List<Country> mData = null;
	private String mFixedInternationalNumber;

	protected AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Country country = (Country) mSpinner.getItemAtPosition(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	public InternationalNumberInputView(Context context) {
		this(context, null);
	}

	public InternationalNumberInputView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The task starts first, but onPostExecute is delivered through the main thread's queue,
		// so when this view is built on the main thread it runs only after initView below has set
		// mSpinner.
		initCodes();

		initView(context);

		initEvent();

		initData();
	}

	private void initView(Context context) {
		// View.inflate with this as root attaches the layout's children to this LinearLayout,
		// which is why findViewById on this view finds them on the next lines.
		View.inflate(context, R.layout.view_international_number_input, this);
		mPhoneNumberText = (EditText) findViewById(R.id.phone_number);
		mSpinner = (Spinner) findViewById(R.id.flags_spinner);
	}

	private void initEvent() {
		mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
	}

	private void initData() {

	}

	public void initCodes() {
		new AsyncPhoneInitTask().execute();
	}

	/**
	 * Selects the spinner row whose short ISO code equals codeIso exactly, case included. Before
	 * the list loads mData is null and the call does nothing; with no match, or a null codeIso,
	 * the selection is unchanged. The loop does not stop at a match, so if two countries shared a
	 * code the later position is the one left selected.
	 */
	public void setCountryCodeIso(String codeIso) {
		if (mData != null) {
			for (int i = 0; i < mData.size(); i++) {
				Country country = mData.get(i);
				if (country.getIsoCodeShort().equals(codeIso))
					mSpinner.setSelection(i);
			}
		}
	}

	/**
	 * getSelectedItem is null until the adapter is installed, so this and getCountryCodeISO depend
	 * on the country list having loaded; the result is the dialing code after a plus, e.g. code 49
	 * gives "+49".
	 */
	public String getCountryCode() {
		return "+" + ((Country) mSpinner.getSelectedItem()).getCountryCode();
	}

	public String getCountryCodeISO() {
		return ((Country) mSpinner.getSelectedItem()).getIsoCodeShort();
	}

	/**
	 * Returns "" for an empty field, otherwise the text with surrounding whitespace trimmed, e.g.
	 * " 0151 " gives "0151".
	 */
	public String getNationalPhoneNumber() {
		return StringUtil.isEmpty(mPhoneNumberText.getText()) ? "" : mPhoneNumberText.getText().toString().trim();
	}

	/**
	 * Unlike getNationalPhoneNumber this does not trim, and it returns "" both for an empty field
	 * and while no country is selected. Example: code 33 and text "612345678" give "+33
	 * 612345678".
	 */
	public String getInternationalPhoneNumber() {
		String internationalNumber = "";
		if (StringUtil.isEmpty(mPhoneNumberText.getText())) {
			internationalNumber = "";
		} else {
			Country country = (Country) mSpinner.getSelectedItem();
			if (country == null) {
				internationalNumber = "";
			} else {
				internationalNumber = "+" + country.getCountryCode() + " " + mPhoneNumberText.getText().toString();
			}
		}
		return internationalNumber;
	}

	public void setNationalPhoneNumber(String phone_number) {
		mPhoneNumberText.setText(phone_number);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// View.setEnabled does not cascade to child views, so the field and the spinner are
		// switched explicitly after the container.
		super.setEnabled(enabled);
		mPhoneNumberText.setEnabled(enabled);
		mSpinner.setEnabled(enabled);
	}

	public void addTextChangedListener(TextWatcher textWatcher) {
		// The watcher sees edits to the national number only; spinner changes do not reach it.
		mPhoneNumberText.addTextChangedListener(textWatcher);
	}

	/**
	 * Builds the country list on a worker thread and applies it on the main thread; doInBackground
	 * touches no widgets, and all view work waits for onPostExecute.
	 */
	protected class AsyncPhoneInitTask extends AsyncTask<Void, Void, List<Country>> {

		/**
		 * Starts at 0, in which case the final selection step in onPostExecute is skipped.
		 */
		private int mSpinnerPosition = 0;

		@Override
		protected List<Country> doInBackground(Void... params) {
			List<Country> data = Country.parseData(getContext());
			// Sorting here, before the adapter exists, means the spinner, mData and every position
			// used by setCountryCodeIso all share this name order.
			Collections.sort(data, new Comparator<Country>() {
				public int compare(final Country object1, final Country object2) {
					return object1.getName().compareTo(object2.getName());
				}
			});
			return data;
		}

		@Override
		protected void onPostExecute(List<Country> data) {
			// mData must be set before setCountryCodeIso is called below, because that method
			// searches it and does nothing while it is null.
			mData = data;
			mAdapter = new CountryAdapter(getContext(), data);
			mSpinner.setAdapter(mAdapter);
			// The SIM country is tried first; only an empty result falls through to
			// LocalCountryCodeRequest, whose callback also ignores an empty answer, in which case
			// the spinner stays on its first row.
			String defaultCountryCodeISO = PhoneNumberUtil.getSimCountryIso(getContext());
			if (!StringUtil.isEmpty(defaultCountryCodeISO)) {
				setCountryCodeIso(defaultCountryCodeISO);
			} else {
				LocalCountryCodeRequest.getLocalCountryCodeISO(getContext(), new LocalCountryCodeRequest.CountryCodeCallBack() {
					@Override
					public void onResponse(String countryCode) {
						if (!StringUtil.isEmpty(countryCode)) {
							setCountryCodeIso(countryCode);
						}
					}
				});
			}
			if (mSpinnerPosition > 0) {
				mSpinner.setSelection(mSpinnerPosition);
			}
		}
	}

	/**
	 * Reads the countries.json asset with Gson, expecting a top-level object whose countryList
	 * array holds the entries. Returns null when the asset cannot be opened, since the IOException
	 * is only printed.
	 */
	public static class CountryCodeParser {

		private static final String COUNTRIES_JSON = "countries.json";

		public static List<Country> getCountriesList(Context context) {
			List<Country> countryList = null;
			InputStream is = null;

			try {
				is = context.getAssets().open(COUNTRIES_JSON);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (is != null) {
				Reader reader = new InputStreamReader(is);
				Gson gson = new Gson();
				// Gson fills Countries.countryList from the JSON key of the same name; if that key
				// is absent the field, and so the returned list, is null.
				Countries countries = gson.fromJson(reader, Countries.class);
				countryList = countries.countryList;
				try {
					// Closing the InputStreamReader also closes the stream it wraps.
					reader.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return countryList;
		}

		static class Countries {

			public List<Country> countryList;
		}
	}

	/**
	 * Backs the spinner with the sorted list: getView draws the collapsed spinner with dialing
	 * code and flag, and getDropDownView draws each row of the open list with name, code and flag.
	 */
	public class CountryAdapter extends ArrayAdapter<Country> {

		private LayoutInflater mLayoutInflater;

		/**
		 * Keyed by two-letter upper-case codes that getIsoCodeShort is compared with by exact
		 * string; built once per adapter instance and wrapped read-only.
		 */
		private Map<String, Integer> FLAGS = Collections.unmodifiableMap(new HashMap<String, Integer>() {

			{
				put("AF", R.drawable.flag_af);
				put("AL", R.drawable.flag_al);
				put("DZ", R.drawable.flag_dz);
				put("AS", R.drawable.flag_as);
				put("AD", R.drawable.flag_ad);
				put("AO", R.drawable.flag_ao);
				put("AI", R.drawable.flag_ai);
				put("AG", R.drawable.flag_ag);
				put("AR", R.drawable.flag_ar);
				put("AM", R.drawable.flag_am);
				put("AW", R.drawable.flag_aw);
				put("AU", R.drawable.flag_au);
				put("AT", R.drawable.flag_at);
				put("AZ", R.drawable.flag_az);
				put("BS", R.drawable.flag_bs);
				put("BH", R.drawable.flag_bh);
				put("BD", R.drawable.flag_bd);
				put("BB", R.drawable.flag_bb);
				put("BY", R.drawable.flag_by);
				put("BE", R.drawable.flag_be);
				put("BZ", R.drawable.flag_bz);
				put("BJ", R.drawable.flag_bj);
				put("BM", R.drawable.flag_bm);
				put("BT", R.drawable.flag_bt);
				put("BO", R.drawable.flag_bo);
				put("BA", R.drawable.flag_ba);
				put("BW", R.drawable.flag_bw);
				put("BR", R.drawable.flag_br);
				put("IO", R.drawable.flag_io);
				put("VG", R.drawable.flag_vg);
				put("BN", R.drawable.flag_bn);
				put("BG", R.drawable.flag_bg);
				put("BF", R.drawable.flag_bf);
				put("BI", R.drawable.flag_bi);
				put("KH", R.drawable.flag_kh);
				put("CM", R.drawable.flag_cm);
				put("CA", R.drawable.flag_ca);
				put("CV", R.drawable.flag_cv);
				put("BQ", R.drawable.flag_bq);
				put("KY", R.drawable.flag_ky);
				put("CF", R.drawable.flag_cf);
				put("TD", R.drawable.flag_td);
				put("CL", R.drawable.flag_cl);
				put("CN", R.drawable.flag_cn);
				put("CO", R.drawable.flag_co);
				put("KM", R.drawable.flag_km);
				put("CD", R.drawable.flag_cd);
				put("CG", R.drawable.flag_cg);
				put("CK", R.drawable.flag_ck);
				put("CR", R.drawable.flag_cr);
				put("HR", R.drawable.flag_hr);
				put("CU", R.drawable.flag_cu);
				put("CW", R.drawable.flag_cw);
				put("CY", R.drawable.flag_cy);
				put("CZ", R.drawable.flag_cz);
				put("CI", R.drawable.flag_ci);
				put("DK", R.drawable.flag_dk);
				put("DJ", R.drawable.flag_dj);
				put("DM", R.drawable.flag_dm);
				put("DO", R.drawable.flag_do);
				put("EC", R.drawable.flag_ec);
				put("EG", R.drawable.flag_eg);
				put("SV", R.drawable.flag_sv);
				put("GQ", R.drawable.flag_gq);
				put("ER", R.drawable.flag_er);
				put("EE", R.drawable.flag_ee);
				put("ET", R.drawable.flag_et);
				put("FK", R.drawable.flag_fk);
				put("FO", R.drawable.flag_fo);
				put("FJ", R.drawable.flag_fj);
				put("FI", R.drawable.flag_fi);
				put("FR", R.drawable.flag_fr);
				put("GF", R.drawable.flag_gf);
				put("PF", R.drawable.flag_pf);
				put("GA", R.drawable.flag_ga);
				put("GM", R.drawable.flag_gm);
				put("GE", R.drawable.flag_ge);
				put("DE", R.drawable.flag_de);
				put("GH", R.drawable.flag_gh);
				put("GI", R.drawable.flag_gi);
				put("GR", R.drawable.flag_gr);
				put("GL", R.drawable.flag_gl);
				put("GD", R.drawable.flag_gd);
				put("GP", R.drawable.flag_gp);
				put("GU", R.drawable.flag_gu);
				put("GT", R.drawable.flag_gt);
				put("GN", R.drawable.flag_gn);
				put("GW", R.drawable.flag_gw);
				put("GY", R.drawable.flag_gy);
				put("HT", R.drawable.flag_ht);
				put("HN", R.drawable.flag_hn);
				put("HK", R.drawable.flag_hk);
				put("HU", R.drawable.flag_hu);
				put("IS", R.drawable.flag_is);
				put("IN", R.drawable.flag_in);
				put("ID", R.drawable.flag_id);
				put("IR", R.drawable.flag_ir);
				put("IQ", R.drawable.flag_iq);
				put("IE", R.drawable.flag_ie);
				put("IL", R.drawable.flag_il);
				put("IT", R.drawable.flag_it);
				put("JM", R.drawable.flag_jm);
				put("JP", R.drawable.flag_jp);
				put("JO", R.drawable.flag_jo);
				put("KZ", R.drawable.flag_kz);
				put("KE", R.drawable.flag_ke);
				put("KI", R.drawable.flag_ki);
				put("KW", R.drawable.flag_kw);
				put("KG", R.drawable.flag_kg);
				put("LA", R.drawable.flag_la);
				put("LV", R.drawable.flag_lv);
				put("LB", R.drawable.flag_lb);
				put("LS", R.drawable.flag_ls);
				put("LR", R.drawable.flag_lr);
				put("LY", R.drawable.flag_ly);
				put("LI", R.drawable.flag_li);
				put("LT", R.drawable.flag_lt);
				put("LU", R.drawable.flag_lu);
				put("MO", R.drawable.flag_mo);
				put("MK", R.drawable.flag_mk);
				put("MG", R.drawable.flag_mg);
				put("MW", R.drawable.flag_mw);
				put("MY", R.drawable.flag_my);
				put("MV", R.drawable.flag_mv);
				put("ML", R.drawable.flag_ml);
				put("MT", R.drawable.flag_mt);
				put("MH", R.drawable.flag_mh);
				put("MQ", R.drawable.flag_mq);
				put("MR", R.drawable.flag_mr);
				put("MU", R.drawable.flag_mu);
				put("MX", R.drawable.flag_mx);
				put("FM", R.drawable.flag_fm);
				put("MD", R.drawable.flag_md);
				put("MC", R.drawable.flag_mc);
				put("MN", R.drawable.flag_mn);
				put("ME", R.drawable.flag_me);
				put("MS", R.drawable.flag_ms);
				put("MA", R.drawable.flag_ma);
				put("MZ", R.drawable.flag_mz);
				put("MM", R.drawable.flag_mm);
				put("NA", R.drawable.flag_na);
				put("NR", R.drawable.flag_nr);
				put("NP", R.drawable.flag_np);
				put("NL", R.drawable.flag_nl);
				put("NC", R.drawable.flag_nc);
				put("NZ", R.drawable.flag_nz);
				put("NI", R.drawable.flag_ni);
				put("NE", R.drawable.flag_ne);
				put("NG", R.drawable.flag_ng);
				put("NU", R.drawable.flag_nu);
				put("NF", R.drawable.flag_nf);
				put("KP", R.drawable.flag_kp);
				put("MP", R.drawable.flag_mp);
				put("NO", R.drawable.flag_no);
				put("OM", R.drawable.flag_om);
				put("PK", R.drawable.flag_pk);
				put("PW", R.drawable.flag_pw);
				put("PS", R.drawable.flag_ps);
				put("PA", R.drawable.flag_pa);
				put("PG", R.drawable.flag_pg);
				put("PY", R.drawable.flag_py);
				put("PE", R.drawable.flag_pe);
				put("PH", R.drawable.flag_ph);
				put("PL", R.drawable.flag_pl);
				put("PT", R.drawable.flag_pt);
				put("PR", R.drawable.flag_pr);
				put("QA", R.drawable.flag_qa);
				put("RO", R.drawable.flag_ro);
				put("RU", R.drawable.flag_ru);
				put("RW", R.drawable.flag_rw);
				put("RE", R.drawable.flag_re);
				put("BL", R.drawable.flag_bl);
				put("SH", R.drawable.flag_sh);
				put("KN", R.drawable.flag_kn);
				put("LC", R.drawable.flag_lc);
				put("MF", R.drawable.flag_mf);
				put("PM", R.drawable.flag_pm);
				put("VC", R.drawable.flag_vc);
				put("WS", R.drawable.flag_ws);
				put("SM", R.drawable.flag_sm);
				put("SA", R.drawable.flag_sa);
				put("SN", R.drawable.flag_sn);
				put("RS", R.drawable.flag_rs);
				put("SC", R.drawable.flag_sc);
				put("SL", R.drawable.flag_sl);
				put("SG", R.drawable.flag_sg);
				put("SX", R.drawable.flag_sx);
				put("SK", R.drawable.flag_sk);
				put("SI", R.drawable.flag_si);
				put("SB", R.drawable.flag_sb);
				put("SO", R.drawable.flag_so);
				put("ZA", R.drawable.flag_za);
				put("KR", R.drawable.flag_kr);
				put("SS", R.drawable.flag_ss);
				put("ES", R.drawable.flag_es);
				put("LK", R.drawable.flag_lk);
				put("SD", R.drawable.flag_sd);
				put("SR", R.drawable.flag_sr);
				put("SZ", R.drawable.flag_sz);
				put("SE", R.drawable.flag_se);
				put("CH", R.drawable.flag_ch);
				put("SY", R.drawable.flag_sy);
				put("ST", R.drawable.flag_st);
				put("TW", R.drawable.flag_tw);
				put("TJ", R.drawable.flag_tj);
				put("TZ", R.drawable.flag_tz);
				put("TH", R.drawable.flag_th);
				put("TL", R.drawable.flag_tl);
				put("TG", R.drawable.flag_tg);
				put("TK", R.drawable.flag_tk);
				put("TO", R.drawable.flag_to);
				put("TT", R.drawable.flag_tt);
				put("TN", R.drawable.flag_tn);
				put("TR", R.drawable.flag_tr);
				put("TM", R.drawable.flag_tm);
				put("TC", R.drawable.flag_tc);
				put("TV", R.drawable.flag_tv);
				put("VI", R.drawable.flag_vi);
				put("UG", R.drawable.flag_ug);
				put("UA", R.drawable.flag_ua);
				put("AE", R.drawable.flag_ae);
				put("GB", R.drawable.flag_gb);
				put("US", R.drawable.flag_us);
				put("UY", R.drawable.flag_uy);
				put("UZ", R.drawable.flag_uz);
				put("VU", R.drawable.flag_vu);
				put("VA", R.drawable.flag_va);
				put("VE", R.drawable.flag_ve);
				put("VN", R.drawable.flag_vn);
				put("WF", R.drawable.flag_wf);
				put("YE", R.drawable.flag_ye);
				put("ZM", R.drawable.flag_zm);
				put("ZW", R.drawable.flag_zw);
			}
		});

		public CountryAdapter(Context context, List<Country> list) {
			// Resource id 0 is passed because both getView and getDropDownView inflate their own
			// layouts rather than using ArrayAdapter's default row.
			super(context, 0, list);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder kept in the row's tag lets a recycled drop-down row skip the three
			// findViewById calls; new rows are inflated against parent without attaching, so the
			// parent's layout params apply.
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_country_drop, parent, false);
				mHolder = new ViewHolder();
				mHolder.mCoutryFlag = (ImageView) convertView.findViewById(R.id.country_flag);
				mHolder.mCoutryName = (TextView) convertView.findViewById(R.id.country_name);
				mHolder.mCoutryCode = (TextView) convertView.findViewById(R.id.country_code);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			final Country mCountry = getItem(position);

			if (mCountry != null) {
				mHolder.mCoutryName.setText(mCountry.getName());
				// Shown with a leading plus, e.g. code 1 is displayed as "+1".
				mHolder.mCoutryCode.setText("+" + mCountry.getCountryCode());
				// The flag is looked up only for a non-empty ISO code.
				if (!StringUtil.isEmpty(mCountry.getIsoCodeShort())) {
					int flagResId = FLAGS.get(mCountry.getIsoCodeShort());
					mHolder.mCoutryFlag.setImageResource(flagResId);
				}
			}
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Country country = getItem(position);

			View rowview;

			if (convertView == null) {
				// Inflated without a parent, and unlike drop-down rows its child views are looked
				// up again on every call instead of being cached.
				rowview = mLayoutInflater.inflate(R.layout.item_country, null);
			} else {
				rowview = convertView;
			}

			TextView code = (TextView) rowview.findViewById(R.id.spinner_country_code);
			code.setText("+" + country.getCountryCode());
			ImageView flag = (ImageView) rowview.findViewById(R.id.spinner_country_flag);
			if (!StringUtil.isEmpty(country.getIsoCodeShort())) {
				int flagResId = FLAGS.get(country.getIsoCodeShort());
				flag.setImageResource(flagResId);
			}
			return rowview;
		}

	}

	/**
	 * Holds one drop-down row's child views; created once per inflated row and stored in that
	 * row's tag.
	 */
	static class ViewHolder {
		ImageView mCoutryFlag;
		TextView mCoutryName;
		TextView mCoutryCode;
	}

	/**
	 * Held for callers only; nothing in this class derives it from the spinner or the number
	 * field.
	 */
	public String getFixedInternationalNumber() {
		return mFixedInternationalNumber;
	}

	public void setFixedInternationalNumber(String fixedInternationalNumber) {
		this.mFixedInternationalNumber = fixedInternationalNumber;
	}
}
