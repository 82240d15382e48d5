#!/usr/bin/perl
# Fails when any id in the R that aapt writes ($ARGV[1]) differs from the R.java that compiles ($ARGV[0]).
use strict;
sub ids {
	my ($file) = @_;
	my (%ids, $type);
	open(my $in, '<', $file) or die "$file: $!\n";
	while (<$in>) {
		$type = $1 if /class (\w+)/;
		if (/int (\w+)\s*=\s*(\w+);/) {
			my ($name, $value) = ($1, $2);
			$ids{"$type.$name"} = $value =~ /^0x/i ? hex($value) : $value;
		}
	}
	return %ids;
}
my %given = ids($ARGV[0]);
my %made = ids($ARGV[1]);
my $bad = 0;
for my $name (sort keys %made) {
	next if defined $given{$name} && $given{$name} == $made{$name};
	printf "R.%s: aapt gives 0x%x, R.java %s\n", $name, $made{$name}, defined $given{$name} ? sprintf("0x%x", $given{$name}) : "has none";
	$bad = 1;
}
exit $bad;
