/*
 * Stores per-app routing settings in shared preferences and turns them into VpnService.Builder
 * allow or deny calls, or into one app-list line in a WireGuard config. effective merges the
 * stored mode and app list (written by save) with launchable apps that match the bypass patterns
 * written by saveBypass, and applyToWireGuard builds its line from that result. applyToBuilder
 * takes its mode and list from the caller instead. Both appliers drop the calling app and
 * uninstalled packages, and when no usable allowlist remains they exclude the calling app.
 */
package com.telbelio.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SplitTunnel {
    public static final SplitTunnel INSTANCE = new SplitTunnel();

    private SplitTunnel() {}

    /**
     * Apply split-tunnel settings to the VPN Builder:
     *  - only     : only listed apps go through the VPN (addAllowedApplication)
     *  - otherwise: the calling app bypasses the VPN, in "exclude" mode the listed apps
     *               bypass it too (addDisallowedApplication)
     * Failures for single packages are ignored.
     */
    public void applyToBuilder(@NotNull Context ctx, @NotNull VpnService.Builder b,
                               @NotNull String mode, @NotNull List<String> appList) {
        // The calling app is handled separately below, and uninstalled packages are dropped so
        // only names the package manager knows reach the builder.
        String selfPkg = ctx.getPackageName();
        List<String> others = new ArrayList<>();
        for (String p : appList) {
            if (!p.equals(selfPkg) && installed(ctx, p)) others.add(p);
        }
        // The branches never mix allowed and disallowed calls, which the builder rejects together;
        // an "only" mode whose filtered list is empty falls through to the else branch.
        if (mode.equals("only") && !others.isEmpty()) {
            for (String p : others) {
                try { b.addAllowedApplication(p); } catch (Throwable e) { /* best effort */ }
            }
        } else {
            // Without a usable allowlist the calling app is always excluded, so in "all" mode it
            // is the only disallowed package.
            try { b.addDisallowedApplication(selfPkg); } catch (Throwable e) { /* best effort */ }
            if (mode.equals("exclude")) {
                for (String p : others) {
                    try { b.addDisallowedApplication(p); } catch (Throwable e) { /* best effort */ }
                }
            }
        }
    }

    /**
     * WireGuard split-tunnel: drops any ExcludedApplications/IncludedApplications lines from
     * the config and inserts one built from the effective settings. The calling app is
     * excluded unless an "only" allowlist applies.
     */
    @NotNull
    public String applyToWireGuard(@NotNull Context ctx, @NotNull String raw) {
        // The pattern accepts CRLF, LF or CR endings and limit -1 keeps trailing empty lines; the
        // result is rejoined with LF only.
        List<String> lines = new ArrayList<>(Arrays.asList(raw.split("\\r\\n|\\n|\\r", -1)));
        for (final ListIterator<String> it = lines.listIterator(); it.hasNext(); ) {
            final String line = (String) it.next();
            String l = line.trim().toLowerCase(Locale.ROOT);
            // Matching uses the trimmed, lower-cased line start, so existing app-list keys in any
            // case or indentation are removed before one new line is added.
            if (l.startsWith("excludedapplications") || l.startsWith("includedapplications")) {
                it.remove();
            }
        }

        final Pair<String, List<String>> eff = effective(ctx);
        final String mode = eff.getFirst();
        List<String> apps = new ArrayList<>();
        for (String p : eff.getSecond()) {
            if (!p.equals(ctx.getPackageName()) && installed(ctx, p)) apps.add(p);
        }
        String line2;
        // Example: mode "only" with installed a.b and c.d gives "IncludedApplications = a.b, c.d";
        // mode "all" excludes just this app's own package.
        if (mode.equals("only") && !apps.isEmpty()) {
            line2 = "IncludedApplications = " + TextUtils.join(", ", apps);
        } else {
            List<String> ex = new ArrayList<>();
            ex.add(ctx.getPackageName());
            if (mode.equals("exclude")) ex.addAll(apps);
            line2 = "ExcludedApplications = " + TextUtils.join(", ", ex);
        }
        // insert before the first [Peer] line, else append
        int idx = -1;
        for (ListIterator<String> p = lines.listIterator(); p.hasNext(); ) {
            // After next() returns the match, previousIndex() is that line's index, so adding
            // there places the new line directly above [Peer], at the end of the preceding
            // section.
            if (p.next().trim().equalsIgnoreCase("[Peer]")) { idx = p.previousIndex(); break; }
        }
        if (idx >= 0) lines.add(idx, line2);
        else lines.add(line2);
        return TextUtils.join("\n", lines);
    }

    private boolean installed(@NotNull Context ctx, @NotNull String pkg) {
        // getApplicationInfo throws for a package that is not installed; any throwable counts as
        // not installed.
        try { ctx.getPackageManager().getApplicationInfo(pkg, 0); return true; } catch (Throwable _e) { return false; }
    }

    private SharedPreferences prefs(@NotNull Context ctx) {
        // The application context makes every caller use the same preferences file whatever
        // context it passes.
        return ctx.getApplicationContext().getSharedPreferences("neshan_vpn_native", Context.MODE_PRIVATE);
    }

    public String mode(@NotNull Context ctx) {
        String s = prefs(ctx).getString("split_mode", "all");
        return s == null ? "all" : s;
    }

    public Set<String> apps(@NotNull Context ctx) {
        String raw = prefs(ctx).getString("split_apps", "");
        // Example: a stored " a.b, ,c.d,a.b" yields [a.b, c.d]: entries are trimmed, empties
        // dropped, and the LinkedHashSet keeps first occurrences in order.
        Iterable<String> parts = Arrays.asList((raw == null ? "" : raw).split(",", -1));
        List<String> trimmed = new ArrayList<>();
        for (String p : parts) {
            String t = p.trim();
            if (t.length() > 0) trimmed.add(t);
        }
        return new LinkedHashSet<>(trimmed);
    }

    public void save(@NotNull Context ctx, @NotNull String mode, @NotNull List<String> apps) {
        SharedPreferences.Editor ed = prefs(ctx).edit()
                .putString("split_mode", Arrays.asList("all", "exclude", "only").contains(mode) ? mode : "all");
        List<String> clean = new ArrayList<>();
        final java.util.regex.Pattern valid = java.util.regex.Pattern.compile("[A-Za-z0-9_.]+");
        // Entries are not trimmed first, so one containing a space, comma or '*' is dropped,
        // keeping the comma-joined value splittable by apps; apply() writes mode and list together
        // asynchronously.
        for (String s : apps) if (valid.matcher(s).matches()) clean.add(s);
        ed.putString("split_apps", TextUtils.join(",", clean)).apply();
    }

    /**
     * Pattern with a '*' matches by prefix (the last character dropped).
     * All other patterns must match exactly.
     */
    private List<String> bypassPatterns(@NotNull Context ctx) {
        String raw = prefs(ctx).getString("bypass_pkgs", "");
        Iterable<String> parts = Arrays.asList((raw == null ? "" : raw).split(",", -1));
        List<String> trimmed = new ArrayList<>();
        for (String p : parts) {
            String t = p.trim();
            if (t.length() > 0) trimmed.add(t);
        }
        // Parsed like apps but kept as a list, so duplicate patterns remain.
        return trimmed;
    }

    private boolean matches(@NotNull String pkg, @NotNull List<String> patterns) {
        if (patterns == null || patterns.isEmpty()) return false;
        for (String pat : patterns) {
            if (pat.contains("*")) {
                // The last character is dropped whatever it is: "com.example.*" gives prefix
                // "com.example." and matches "com.example.app", while a bare "*" gives an empty
                // prefix and matches every package.
                String prefix = pat.substring(0, Math.max(0, pat.length() - 1));
                if (pkg.startsWith(prefix)) return true;
            } else {
                if (pkg.equals(pat)) return true;
            }
        }
        return false;
    }

    /** Launchable apps whose package matches a bypass pattern. */
    @NotNull
    public List<Map<String, String>> bypassMatches(@NotNull Context ctx) {
        List<String> patterns = bypassPatterns(ctx);
        if (patterns.isEmpty()) return Collections.emptyList();
        List<Map<String, String>> apps = launchableApps(ctx);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> app : apps) {
            // launchableApps has already removed the calling app; an entry without a package is
            // tested as the empty string, which only a bare "*" pattern matches.
            if (matches(app.get("package") != null ? app.get("package") : "", patterns)) out.add(app);
        }
        return out;
    }

    /**
     * Mode to hand to the VPN tunnel builder:
     *  - "only": the explicit app list is used as an allowlist
     *  - otherwise: "exclude" with the installed bypass matches (plus the explicit app list
     *    in "exclude" mode), or "all" when that list is empty.
     */
    @NotNull
    public Pair<String, List<String>> effective(@NotNull Context ctx) {
        String mode = mode(ctx);
        List<String> explicit = new ArrayList<>(apps(ctx));
        // In "only" mode bypass patterns are ignored and the explicit list is returned unfiltered;
        // callers drop uninstalled packages and the calling app themselves.
        if (mode.equals("only")) return new Pair<>(mode, explicit);
        List<String> bypass;
        try {
            List<Map<String, String>> m = bypassMatches(ctx);
            List<String> pkgs = new ArrayList<>();
            for (Map<String, String> a : m) pkgs.add(a.get("package") != null ? a.get("package") : "");
            bypass = pkgs;
        } catch (Throwable e) {
            // Any failure while listing or matching apps counts as no bypass matches.
            bypass = Collections.emptyList();
        }
        // Explicit apps count only in "exclude" mode. Example: mode "all" with bypass match c.d
        // gives ("exclude", [c.d]); explicit [a.b] plus bypass [a.b, c.d] in "exclude" mode gives
        // ("exclude", [a.b, c.d]).
        List<String> exclusions = new ArrayList<>(mode.equals("exclude") ? explicit : Collections.<String>emptyList());
        exclusions.addAll(bypass);
        // LinkedHashSet drops duplicates between explicit and bypass lists, keeping order.
        return new Pair<>(exclusions.isEmpty() ? "all" : "exclude",
                new ArrayList<>(new LinkedHashSet<>(exclusions)));
    }

    /** Save bypass package patterns; entries with other characters than letters, digits, '_', '.' and '*' are dropped. */
    public void saveBypass(@NotNull Context ctx, @NotNull List<String> patterns) {
        // The allowed set is save's plus '*', and commas cannot pass, so the joined value splits
        // back into the same patterns.
        java.util.regex.Pattern valid = java.util.regex.Pattern.compile("[A-Za-z0-9_.*]+");
        List<String> clean = new ArrayList<>();
        for (String p : patterns) if (valid.matcher(p).matches()) clean.add(p);
        prefs(ctx).edit().putString("bypass_pkgs", TextUtils.join(",", clean)).apply();
    }

    public List<Map<String, String>> launchableApps(@NotNull Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Only launcher activities are queried, so apps without a launcher entry never appear in
        // bypass matches.
        List<ResolveInfo> launchables = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        List<Pair<String, String>> items = new ArrayList<>();
        for (ResolveInfo li : launchables) {
            items.add(new Pair<>(li.activityInfo.packageName, li.loadLabel(pm).toString()));
        }
        // drop self
        List<Pair<String, String>> filtered = new ArrayList<>();
        for (Pair<String, String> a : items) if (!ctx.getPackageName().equals(a.getFirst())) filtered.add(a);
        // unique by package
        List<Pair<String, String>> out = new ArrayList<>();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        // A package with several launcher activities appears several times; HashSet.add returns
        // false on repeats, so the first entry and its label are kept.
        for (Pair<String, String> a : filtered) if (seen.add(a.getFirst())) out.add(a);
        // stable sort by label, case-insensitive
        List<Pair<String, String>> sorted = new ArrayList<>(out);
        // Collections.sort is stable, so apps with equal lower-cased labels keep their query
        // order.
        Collections.sort(sorted, (x, y) -> x.getSecond().toLowerCase(Locale.ROOT).compareTo(y.getSecond().toLowerCase(Locale.ROOT)));
        List<Map<String, String>> result = new ArrayList<>();
        for (Pair<String, String> a : sorted) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("package", a.getFirst());
            entry.put("label", a.getSecond());
            result.add(entry);
        }
        return result;
    }

    @Nullable
    public byte[] iconPng(@NotNull Context ctx, @NotNull String pkg, int size) {
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            // A size of zero or less makes createBitmap throw, which ends in null like an unknown
            // package; the icon is stretched to fill the square.
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (Throwable e) {
            return null;
        }
    }
}
