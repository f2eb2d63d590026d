# Placeholder for install-tarball.sh: the real file is a third-party or device file that can't be had here (README: Placeholder assets).
