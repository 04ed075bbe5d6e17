#!/bin/bash
# Remakes the test books book.chm, notoc.chm and big.chm with chmcmd (Debian: fp-utils)
# and, with enum_chmLib and extract_chmLib (libchm-bin), their listings
# book.chm.sha256 and big.chm.sha256 that ChmManagerTest compares with.
set -e
for t in chmcmd enum_chmLib extract_chmLib; do
	command -v $t > /dev/null || { echo "$0: $t is missing" >&2; exit 1; }
done
out=$(cd "$(dirname "$0")" && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
export LC_ALL=C

page() # file title marker [extra body]
{
	printf '<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>\n' "$2" "$3" "$4" > "$1"
}
item() # name [local]
{
	printf '<LI><OBJECT type="text/sitemap"><param name="Name" value="%s">' "$1"
	[ -n "$2" ] && printf '<param name="Local" value="%s">' "$2"
	printf '</OBJECT>\n'
}
project() # name title files...
{
	local n=$1 t=$2; shift 2
	printf '[OPTIONS]\nCompiled file=%s.chm\nDefault topic=index.htm\nTitle=%s\n' "$n" "$t" > "$n.hhp"
	[ -f "$n.hhc" ] && printf 'Contents file=%s.hhc\n' "$n" >> "$n.hhp"
	printf '\n[FILES]\n' >> "$n.hhp"
	printf '%s\n' "$@" >> "$n.hhp"
	chmcmd --no-html-scan "$n.hhp" > /dev/null 2>&1
	cp "$n.chm" "$out/"
}
# Seeded pseudo-random words (Park-Miller), or bytes when the word list is empty.
random() # seed count [words]
{
	awk -v s="$1" -v n="$2" -v w="$3" 'BEGIN { k = split(w, a, " ")
		for (i = 0; i < n; i++) { s = (s * 16807) % 2147483647
			if (k) printf "%s%s", a[s % k + 1], (s % 13 ? " " : ".\n")
			else printf "%c", s % 256 } }'
}

mkdir "$tmp/book" && cd "$tmp/book"
page index.htm "Home" "Home page" '<p><a href="ch1.htm">Chapter one</a></p>'
page ch1.htm "Chapter 1" "Chapter one" "<p>The first chapter.</p>"
page ch2.htm "Chapter 2" "Chapter two" "$(printf '<p>A caf\xe9 in Latin-1.</p>')"
page end.htm "The end" "Last page"
{ echo '<HTML><BODY><UL>'; item "Home" index.htm; item "Chapters"
  echo '<UL>'; item "Chapter one" ch1.htm; item "Chapter two" ch2.htm
  echo '</UL>'; item "The end" end.htm; echo '</UL></BODY></HTML>'; } > book.hhc
project book "Test Book" index.htm ch1.htm ch2.htm end.htm
rm book.hhc
project notoc "Book without contents" index.htm ch1.htm ch2.htm end.htm

mkdir "$tmp/big" && cd "$tmp/big"
words="lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore et dolore magna aliqua enim ad minim veniam quis nostrud exercitation ullamco laboris nisi aliquip ex ea commodo consequat <b>bold</b> <i>italic</i> chapter page 0 1 2 3 4 5 6 7 8 9"
page index.htm "Big book" "Big home" "<p>$(random 1 2000 "$words")</p>"
for i in 1 2 3; do
	page p$i.htm "Part $i" "Part $i" "<p>$(random $((i * 7919)) 15000 "$words")</p>"
done
random 4242 70000 > noise.gif
{ echo '<HTML><BODY><UL>'; item "Big home" index.htm; item "Parts"; echo '<UL>'
  for i in 1 2 3; do item "Part $i" p$i.htm; done; echo '</UL></UL></BODY></HTML>'; } > big.hhc
project big "Big Test Book" index.htm p1.htm p2.htm p3.htm noise.gif

# Every entry enum_chmLib lists: "path length sha256", the hash of what
# extract_chmLib writes for it, or "-" for entries it does not write.
for n in book big; do
	mkdir "$tmp/x$n" && extract_chmLib "$out/$n.chm" "$tmp/x$n" > /dev/null
	enum_chmLib "$out/$n.chm" | awk 'NR > 3 { print $3, $NF }' | while read -r len p; do
		f="$tmp/x$n$p"
		[ -f "$f" ] && h=$(sha256sum < "$f") || h=-
		echo "$p $len ${h%% *}"
	done > "$out/$n.chm.sha256"
done
