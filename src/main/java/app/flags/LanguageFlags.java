/*
 * Holds two fixed lookup tables that are built when the class is first initialized. One maps
 * integer keys to language display names written in their own scripts, and the other maps integer
 * keys to Android drawable resource ids for flag images. The two are independent HashMaps with no
 * code linking them: languageNames covers keys 1 to 100 with no gaps, while flagResources runs
 * from 1 to 249 and skips nine keys. Callers read them directly through the public static fields,
 * and a missing key makes get return null rather than throw.
 */
package app.flags;

import com.lantafen.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no methods or constructors of its own, so it serves only as a holder for the two static
 * maps. Both maps are filled once, during class initialization, before any caller can read them.
 */
public class LanguageFlags {

    /**
     * Built with double-brace initialization: the outer braces create an anonymous HashMap
     * subclass, and the inner braces are its instance initializer, which runs the put calls right
     * after construction. final fixes only the field reference, so a put or remove from any other
     * code changes the one shared map that every reader sees. HashMap promises no iteration order,
     * so code that lists these names in key order must sort the keys itself.
     */
    public static final Map<Integer, String> languageNames = new HashMap<Integer, String>() {{
        // Keys run from 1 to 100, with one entry each and no gaps: get(1) returns "Afrikaans",
        // get(100) returns "ўзбекча", and get(0) or get(101) returns null. The values contain
        // non-Latin scripts and combining marks, so the compiler must read this source as UTF-8
        // for them to keep their characters. A String's length here can also exceed the number of
        // visible characters.
        put(1, "Afrikaans");
        put(2, "Shqip");
        put(3, "ኣማርኛ");
        // The values at keys 4, 35, 66, 67 and 92 are right-to-left scripts, so displaying them
        // beside left-to-right text relies on the platform's bidirectional layout.
        put(4, "العَرَبِيَّة");
        put(5, "Հայերէն");
        put(6, "Azərbaycanca");
        put(7, "Euskara");
        put(8, "Беларуская");
        put(9, "বাংলা");
        put(10, "Bosanski");
        put(11, "български");
        put(12, "Català");
        // A single string holding two names separated by a slash. Nothing here splits it, so it is
        // shown as one label, and key 64 follows the same pattern.
        put(13, "Bisaya / Sinugboanon");
        put(14, "Chicheŵa");
        put(15, "中文");
        put(16, "Corsu");
        put(17, "Hrvatski");
        put(18, "Čeština");
        put(19, "Dansk");
        put(20, "Nederlands");
        put(21, "English");
        put(22, "Esperanto");
        put(23, "Eesti keel");
        put(24, "Suomi");
        put(25, "Français");
        put(26, "Frysk");
        put(27, "Galego");
        put(28, "ქართული ენა");
        put(29, "Deutsch");
        put(30, "ελληνικά");
        put(31, "ગુજરાતી");
        put(32, "Kreyòl ayisyen");
        put(33, "Hausa");
        put(34, "босански");
        put(35, "עברית");
        put(36, "हिन्दी");
        put(37, "Magyar Nyelv");
        put(38, "Íslenska");
        put(39, "igbo");
        put(40, "Bahasa Indonesia");
        put(41, "Gaeilge");
        put(42, "Italiano");
        put(43, "日本語");
        put(44, "basa Jawa");
        put(45, "Kannaḍa");
        put(46, "Қазақ тілі");
        put(47, "bhāsā khmɛ̄r");
        put(48, "한국어");
        put(49, "Kurdí");
        put(50, "Кыргыз тили");
        put(51, "ພາສາລາວ");
        put(52, "Qazaq tili");
        put(53, "Latviešu valoda");
        put(54, "Lietuvių kalba");
        put(55, "Lëtzebuergesch");
        put(56, "Македонски");
        put(57, "Malagasy");
        put(58, "Bahasa Melayu");
        put(59, "മലയാളം");
        put(60, "Malti");
        put(61, "Kyrgyz tili");
        put(62, "मराठी");
        put(63, "монгол хэл");
        put(64, "नेपाली / Nēpālī");
        put(65, "Norsk bokmål");
        put(66, "پښتو");
        put(67, "فارسی");
        put(68, "Polski");
        put(69, "Português");
        put(70, "ਪੰਜਾਬੀ");
        put(71, "Română");
        put(72, "Русский");
        put(73, "Gagana Samoa");
        put(74, "Српски");
        put(75, "seSotho");
        put(76, "ChiShona");
        put(77, "सिन्धी");
        put(78, "සිංහල");
        put(79, "Slovenčina");
        put(80, "Slovenščina");
        put(81, "Soomaali");
        put(82, "Español");
        put(83, "Basa Sunda");
        put(84, "Kiswahili");
        put(85, "Svenska");
        put(86, "тоҷики");
        put(87, "தமிழ்");
        put(88, "తెలుగు");
        put(89, "ไทย");
        put(90, "Türkçe");
        put(91, "українська");
        put(92, "اردو");
        put(93, "O'zbek");
        put(94, "Tiếng Việt");
        put(95, "Cymraeg");
        // Key 96 holds a regional variant label, which is a separate entry from the plain name at
        // key 82.
        put(96, "Español (Estados Unidos)");
        put(97, "Nynorsk");
        put(98, "Èdè Yorùbá");
        put(99, "isiZulu");
        put(100, "ўзбекча");
    }};

    /**
     * Maps integer keys to R.drawable ids, which the Android build generates as int constants from
     * the drawable resources, so every flag_ name here must exist as a drawable or the class does
     * not compile. Values are boxed Integers, so a caller that unboxes get for an absent key into
     * an int gets a NullPointerException. It uses the same double-brace construction and the same
     * shared mutability as languageNames.
     */
    public static final Map<Integer, Integer> flagResources = new HashMap<Integer, Integer>() {{
        // Keys ascend from 1 to 249, but nine are absent (28, 31, 33, 77, 89, 97, 190, 213, 237),
        // which leaves 240 entries. No stored value is null, so a null from get always means the
        // key is absent, and containsKey gives the same answer.
        put(1, R.drawable.flag_af);
        put(2, R.drawable.flag_ax);
        put(3, R.drawable.flag_al);
        put(4, R.drawable.flag_dz);
        put(5, R.drawable.flag_as);
        put(6, R.drawable.flag_ad);
        put(7, R.drawable.flag_ao);
        put(8, R.drawable.flag_ai);
        put(9, R.drawable.flag_aq);
        put(10, R.drawable.flag_ag);
        put(11, R.drawable.flag_ar);
        put(12, R.drawable.flag_am);
        put(13, R.drawable.flag_aw);
        put(14, R.drawable.flag_au);
        put(15, R.drawable.flag_at);
        put(16, R.drawable.flag_az);
        put(17, R.drawable.flag_bs);
        put(18, R.drawable.flag_bh);
        put(19, R.drawable.flag_bd);
        put(20, R.drawable.flag_bb);
        put(21, R.drawable.flag_by);
        put(22, R.drawable.flag_be);
        put(23, R.drawable.flag_bz);
        put(24, R.drawable.flag_bj);
        put(25, R.drawable.flag_bm);
        put(26, R.drawable.flag_bt);
        put(27, R.drawable.flag_bo);
        // Key 28 is skipped between 27 and 29, so flagResources.get(28) returns null even though
        // languageNames has an entry for 28.
        put(29, R.drawable.flag_ba);
        put(30, R.drawable.flag_bw);
        // Keys 31 and 33 are skipped around this entry as well.
        put(32, R.drawable.flag_br);
        put(34, R.drawable.flag_bn);
        put(35, R.drawable.flag_bg);
        put(36, R.drawable.flag_bf);
        put(37, R.drawable.flag_bi);
        put(38, R.drawable.flag_kh);
        put(39, R.drawable.flag_cm);
        put(40, R.drawable.flag_ca);
        put(41, R.drawable.flag_cv);
        put(42, R.drawable.flag_ky);
        put(43, R.drawable.flag_cf);
        put(44, R.drawable.flag_td);
        put(45, R.drawable.flag_cl);
        put(46, R.drawable.flag_cn);
        put(47, R.drawable.flag_cx);
        put(48, R.drawable.flag_cc);
        put(49, R.drawable.flag_co);
        put(50, R.drawable.flag_km);
        put(51, R.drawable.flag_cg);
        put(52, R.drawable.flag_cd);
        put(53, R.drawable.flag_ck);
        put(54, R.drawable.flag_cr);
        put(55, R.drawable.flag_ci);
        put(56, R.drawable.flag_hr);
        put(57, R.drawable.flag_cu);
        put(58, R.drawable.flag_cw);
        put(59, R.drawable.flag_cy);
        put(60, R.drawable.flag_cz);
        put(61, R.drawable.flag_dk);
        put(62, R.drawable.flag_dj);
        put(63, R.drawable.flag_dm);
        put(64, R.drawable.flag_do);
        put(65, R.drawable.flag_ec);
        put(66, R.drawable.flag_eg);
        put(67, R.drawable.flag_sv);
        put(68, R.drawable.flag_gq);
        put(69, R.drawable.flag_er);
        put(70, R.drawable.flag_ee);
        put(71, R.drawable.flag_et);
        put(72, R.drawable.flag_fk);
        put(73, R.drawable.flag_fo);
        put(74, R.drawable.flag_fj);
        put(75, R.drawable.flag_fi);
        put(76, R.drawable.flag_fr);
        // Key 77 is absent, so the entries jump from 76 to 78.
        put(78, R.drawable.flag_pf);
        put(79, R.drawable.flag_tf);
        put(80, R.drawable.flag_ga);
        put(81, R.drawable.flag_gm);
        put(82, R.drawable.flag_ge);
        put(83, R.drawable.flag_de);
        put(84, R.drawable.flag_gh);
        put(85, R.drawable.flag_gi);
        put(86, R.drawable.flag_gr);
        put(87, R.drawable.flag_gl);
        put(88, R.drawable.flag_gd);
        // Key 89 is absent, between 88 and 90.
        put(90, R.drawable.flag_gu);
        put(91, R.drawable.flag_gt);
        put(92, R.drawable.flag_gg);
        put(93, R.drawable.flag_gn);
        put(94, R.drawable.flag_gw);
        put(95, R.drawable.flag_gy);
        put(96, R.drawable.flag_ht);
        // Key 97 is absent, between 96 and 98.
        put(98, R.drawable.flag_va);
        put(99, R.drawable.flag_hn);
        put(100, R.drawable.flag_hk);
        put(101, R.drawable.flag_hu);
        put(102, R.drawable.flag_is);
        put(103, R.drawable.flag_in);
        put(104, R.drawable.flag_id);
        put(105, R.drawable.flag_ir);
        put(106, R.drawable.flag_iq);
        put(107, R.drawable.flag_ie);
        put(108, R.drawable.flag_im);
        put(109, R.drawable.flag_il);
        put(110, R.drawable.flag_it);
        put(111, R.drawable.flag_jm);
        put(112, R.drawable.flag_jp);
        put(113, R.drawable.flag_je);
        put(114, R.drawable.flag_jo);
        put(115, R.drawable.flag_kz);
        put(116, R.drawable.flag_ke);
        put(117, R.drawable.flag_ki);
        put(118, R.drawable.flag_kp);
        put(119, R.drawable.flag_kr);
        put(120, R.drawable.flag_kw);
        put(121, R.drawable.flag_kg);
        put(122, R.drawable.flag_la);
        put(123, R.drawable.flag_lv);
        put(124, R.drawable.flag_lb);
        put(125, R.drawable.flag_ls);
        put(126, R.drawable.flag_lr);
        put(127, R.drawable.flag_ly);
        put(128, R.drawable.flag_li);
        put(129, R.drawable.flag_lt);
        put(130, R.drawable.flag_lu);
        put(131, R.drawable.flag_mo);
        put(132, R.drawable.flag_mk);
        put(133, R.drawable.flag_mg);
        put(134, R.drawable.flag_mw);
        put(135, R.drawable.flag_my);
        put(136, R.drawable.flag_mv);
        put(137, R.drawable.flag_ml);
        put(138, R.drawable.flag_mt);
        put(139, R.drawable.flag_mh);
        put(140, R.drawable.flag_mq);
        put(141, R.drawable.flag_mr);
        put(142, R.drawable.flag_mu);
        put(143, R.drawable.flag_yt);
        put(144, R.drawable.flag_mx);
        put(145, R.drawable.flag_fm);
        put(146, R.drawable.flag_md);
        put(147, R.drawable.flag_mc);
        put(148, R.drawable.flag_mn);
        put(149, R.drawable.flag_me);
        put(150, R.drawable.flag_ms);
        put(151, R.drawable.flag_ma);
        put(152, R.drawable.flag_mz);
        put(153, R.drawable.flag_mm);
        put(154, R.drawable.flag_na);
        put(155, R.drawable.flag_nr);
        put(156, R.drawable.flag_np);
        put(157, R.drawable.flag_nl);
        put(158, R.drawable.flag_nc);
        put(159, R.drawable.flag_nz);
        put(160, R.drawable.flag_ni);
        put(161, R.drawable.flag_ne);
        put(162, R.drawable.flag_ng);
        put(163, R.drawable.flag_nu);
        put(164, R.drawable.flag_nf);
        put(165, R.drawable.flag_mp);
        put(166, R.drawable.flag_no);
        put(167, R.drawable.flag_om);
        put(168, R.drawable.flag_pk);
        put(169, R.drawable.flag_pw);
        put(170, R.drawable.flag_ps);
        put(171, R.drawable.flag_pa);
        put(172, R.drawable.flag_pg);
        put(173, R.drawable.flag_py);
        put(174, R.drawable.flag_pe);
        put(175, R.drawable.flag_ph);
        put(176, R.drawable.flag_pn);
        put(177, R.drawable.flag_pl);
        put(178, R.drawable.flag_pt);
        put(179, R.drawable.flag_pr);
        put(180, R.drawable.flag_qa);
        put(181, R.drawable.flag_re);
        put(182, R.drawable.flag_ro);
        put(183, R.drawable.flag_ru);
        put(184, R.drawable.flag_rw);
        put(185, R.drawable.flag_bl);
        put(186, R.drawable.flag_sh);
        put(187, R.drawable.flag_kn);
        put(188, R.drawable.flag_lc);
        put(189, R.drawable.flag_mf);
        // Key 190 is absent, between 189 and 191.
        put(191, R.drawable.flag_vc);
        put(192, R.drawable.flag_ws);
        put(193, R.drawable.flag_sm);
        put(194, R.drawable.flag_st);
        put(195, R.drawable.flag_sa);
        put(196, R.drawable.flag_sn);
        put(197, R.drawable.flag_rs);
        put(198, R.drawable.flag_sc);
        put(199, R.drawable.flag_sl);
        put(200, R.drawable.flag_sg);
        put(201, R.drawable.flag_sx);
        put(202, R.drawable.flag_sk);
        put(203, R.drawable.flag_si);
        put(204, R.drawable.flag_sb);
        put(205, R.drawable.flag_so);
        put(206, R.drawable.flag_za);
        put(207, R.drawable.flag_gs);
        put(208, R.drawable.flag_es);
        put(209, R.drawable.flag_lk);
        put(210, R.drawable.flag_sd);
        put(211, R.drawable.flag_sr);
        put(212, R.drawable.flag_ss);
        // Key 213 is absent, between 212 and 214.
        put(214, R.drawable.flag_sz);
        put(215, R.drawable.flag_se);
        put(216, R.drawable.flag_ch);
        put(217, R.drawable.flag_sy);
        put(218, R.drawable.flag_tw);
        put(219, R.drawable.flag_tj);
        put(220, R.drawable.flag_tz);
        put(221, R.drawable.flag_th);
        put(222, R.drawable.flag_tl);
        put(223, R.drawable.flag_tg);
        put(224, R.drawable.flag_tk);
        put(225, R.drawable.flag_to);
        put(226, R.drawable.flag_tt);
        put(227, R.drawable.flag_tn);
        put(228, R.drawable.flag_tr);
        put(229, R.drawable.flag_tm);
        put(230, R.drawable.flag_tc);
        put(231, R.drawable.flag_tv);
        put(232, R.drawable.flag_ug);
        put(233, R.drawable.flag_ua);
        put(234, R.drawable.flag_ae);
        put(235, R.drawable.flag_gb);
        put(236, R.drawable.flag_us);
        // Key 237 is absent, between 236 and 238.
        put(238, R.drawable.flag_uy);
        put(239, R.drawable.flag_uz);
        put(240, R.drawable.flag_vu);
        put(241, R.drawable.flag_ve);
        put(242, R.drawable.flag_vn);
        put(243, R.drawable.flag_vg);
        put(244, R.drawable.flag_vi);
        put(245, R.drawable.flag_wf);
        put(246, R.drawable.flag_eh);
        put(247, R.drawable.flag_ye);
        put(248, R.drawable.flag_zm);
        // This is the highest key in the table, so get(250) and above return null, as does get for
        // zero or any negative key.
        put(249, R.drawable.flag_zw);
    }};


}
